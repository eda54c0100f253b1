/*
 * Shows a centered progress dialog with a rotating icon and a status text, which the user cannot
 * close, and closes it again on request. The constructor loads the rotation once, and each
 * buildDialog call starts it on a freshly inflated icon. dismissDialog closes whichever dialog
 * buildDialog created last.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

public class DeleteDialog 
{
	/** activity执行环境 */
	private Context context;
	/** 指示对话框 */
	private Dialog dialog;
	/** 进度图标动画 */
	private Animation rotate;
	
	
	/**
	 * 构造函数
	 * @param context
	 */
	public DeleteDialog(Context context)
	{
		this.context = context;
		// Loaded once, so every buildDialog call reuses this same Animation on its new icon.
		this.rotate = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
	}
	
	/**
	 * 构造提示对话框
	 * 
	 * @param notificationStr
	 *            提示内容
	 */
	@SuppressLint("InflateParams")
	public void buildDialog(String notificationStr)
	{
		
		dialog = new Dialog(context, R.style.CustomDialog_3);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_delete, null);

		TextView tv = (TextView) view.findViewById(R.id.progress_title);
		// A null or empty message falls back to a default "operation in progress" text.
		if (!ToolsUtil.isStringNullOrEmpty(notificationStr))
		{
			tv.setText(notificationStr);
		}
		else
		{
			tv.setText("正在执行操作...");
		}
		tv.setTextColor(Color.parseColor("#FCFCFC"));

		ImageView img = (ImageView) view.findViewById(R.id.progress_img);
		img.startAnimation(rotate);

		// requestWindowFeature has to run before setContentView, or Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Back presses and outside taps cannot close it, so only dismissDialog does.
		dialog.setCancelable(false);

		Window dialogWindow = dialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setWindowAnimations(R.style.dialog_animation);
		
		dialog.show();
	}

	/**
	 * 关闭提示对话框
	 */
	public void dismissDialog()
	{
		// Guards against dismissDialog being called before any buildDialog call.
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}
}
