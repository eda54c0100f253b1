/*
 * Builds a Dialog whose content is a caller-supplied view placed inside a shared bordered layout
 * with an optional title bar and back button, then positions and animates its window and can widen
 * it. The built dialog and its title view are kept in fields, so setTitle only takes effect after
 * buildSettingDialog has run. Each new build replaces what an earlier one stored.
 */
package com.talnevio.ring.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ringtwo.R;

/**
 * 通用对话框工具类，可以通过传入View来构建
 * 
 */
public class DialogUtil {
	/**
	 * The back button's listener reads this field when clicked, so it dismisses whichever dialog
	 * this instance built most recently.
	 */
	private Dialog dialog; // dialog对象
	private TextView tvTitle;
	
	/**
	 * 通用对话框工具类，可以通过传入View来构建 
	 * 
	 */
	@SuppressLint("InflateParams") 
	public Dialog buildSettingDialog(Context context, View view,
			String title, boolean isArcBox, boolean isUseTitleBar, boolean isCanBack,
			int location, int attribute, boolean isScreen) {
		if (isArcBox) {
			dialog = new Dialog(context, R.style.CustomDialog);// 构建带圆角边的
		} else {
			dialog = new Dialog(context, R.style.CustomDialog_2);
		}
		// 自定义的布局，技巧：最外层布局，然后填充标题栏，通知栏，即采用复用的方式
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_boder, null);
		RelativeLayout titleParent = (RelativeLayout) contentView
				.findViewById(R.id.titleParent);// 标题栏
		LinearLayout backBtn = (LinearLayout) contentView
				.findViewById(R.id.backButton);// 返回按钮
		if (isCanBack) {
			// 返回按钮的点击事件
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			backBtn.setVisibility(View.GONE);// 隐藏返回按钮
		}
		tvTitle = (TextView) contentView.findViewById(R.id.title);// 标题栏
		View titlediver = (View) contentView.findViewById(R.id.titleDivier);
		
		tvTitle.setText(title);
		// 定义对话框中间的布局
		LinearLayout contentParent = (LinearLayout) contentView.findViewById(R.id.content);// 中间部分布局
		contentParent.addView(view);
		// Android requires window features to be requested before setContentView, so this call
		// must stay ahead of it.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);// 不要任何Window特性
		// 添加设置的布局
		dialog.setContentView(contentView);
		//调整标题栏
		if (!isUseTitleBar) {
			titleParent.setVisibility(View.GONE); //隐藏标题栏
			titlediver.setVisibility(View.GONE); //隐藏分隔标题栏的分割线
		}
		dialog.setCancelable(true);// 设置可以考返回键取消
		
		//调整在屏幕上的显示位置
		Window dialogWindow = dialog.getWindow();
		switch (location) {
			case 0: // 上方
				dialogWindow.setGravity(Gravity.TOP);
				break;
			case 1: // 中间
				dialogWindow.setGravity(Gravity.CENTER);
				break;
			case 2: // 下方
				dialogWindow.setGravity(Gravity.BOTTOM);
				break;
			default: // 默认中间
				dialogWindow.setGravity(Gravity.CENTER);
				break;
		}
		
		// 0 selects the default animation style, a positive value is used as an animation style
		// resource, and a negative value leaves the theme's own animation.
		if (attribute == 0){//默认动画
			dialogWindow.setWindowAnimations(R.style.dialog_animation);
		} else if (attribute > 0) {//自己设定动画
			dialogWindow.setWindowAnimations(attribute);
		} 
		
		if (isScreen) {
			//属性窗口
			WindowManager.LayoutParams params = dialogWindow.getAttributes();
			//自适应屏幕
			PhoneUtil phoneUtil = new PhoneUtil(context);
			
			// Only the width is changed, to the first value returned by PhoneUtil.getDPI(); the
			// height stays as the layout sets it.
			params.width = phoneUtil.getDPI()[0];
			dialogWindow.setAttributes(params);
		}
		
		return dialog;
	}
	
	/**
	 * 给标题赋值
	 * @param title 要赋给标题的名称
	 * 
	 */
	public void setTitle(String title) {
		if (!ToolsUtil.isStringNullOrEmpty(title) && tvTitle != null) {
			tvTitle.setText(title);
		} else {
			LogUtil.error("标题设置失败");
		}
	}
}
