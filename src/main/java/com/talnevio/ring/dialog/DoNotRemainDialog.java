/*
 * Asks the user to confirm an action unless a "do not remind again" flag for the given key is
 * already stored in the "appInfo" SharedPreferences. When the flag is set, buildDialog skips the
 * UI and sends the confirm message at once. Otherwise OK and Cancel send 100150 and 100151 to the
 * optional Handler. OK also stores the flag when the toggle row is checked.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ringtwo.R;

public class DoNotRemainDialog 
{
	/** activity执行环境 */
	private Context context;
	/** 指示对话框 */
	private Dialog dialog;
	/** 是否选择了不再提示 */
	private boolean checked = false;
	/** Handler */
	private Handler handler;
	/** 是否显示此对话框的key，存储在sharedPreferences里面 */
	private String key;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            执行环境
	 * @param handler
	 *            确定消息发送者
	 * @param sharedPreferencesKey
	 *            确定SharedPreferences的key
	 */
	public DoNotRemainDialog(Context context, Handler handler, String sharedPreferencesKey)
	{
		this.context = context;
		this.handler = handler;
		this.key = sharedPreferencesKey;
	}

	/**
	 * 构建对话框
	 * 
	 * @param title
	 *            对话框标题
	 * @param message
	 *            消息内容
	 */
	@SuppressLint("InflateParams")
	public void buildDialog(String title, String message)
	{
		final SharedPreferences share = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE);
		// A missing key reads as false, so the dialog appears on first use.
		if (!share.getBoolean(key, false))
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.dialog_do_not_remain, null);

			TextView tv1 = (TextView) view.findViewById(R.id.message);
			tv1.setText(message);

			final ImageView checkImg = (ImageView) view.findViewById(R.id.checkImg);

			View doNotRemain = view.findViewById(R.id.doNotRemain);
			doNotRemain.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Each tap flips checked and swaps the checkbox icon to match it.
					if (checked)
					{
						checked = false;
						checkImg.setImageResource(R.drawable.select_false_2);
					}
					else
					{
						checked = true;
						checkImg.setImageResource(R.drawable.select_true_2);
					}
				}
			});

			View ok = view.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (checked)
					{
						// commit writes synchronously. Once the flag is true, later buildDialog
						// calls with this key go straight to the else branch.
						share.edit().putBoolean(key, true).commit();
					}
					if (handler != null)
					{
						handler.sendEmptyMessage(100150);
					}
					dialog.dismiss();
				}
			});

			View cancel = view.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (handler != null)
					{
						handler.sendEmptyMessage(100151);
					}
					dialog.dismiss();
				}
			});

			// The listeners run only after this assignment, so they can call dismiss on it.
			dialog = new DialogUtil().buildSettingDialog(context, view, title, true, true, false, 1, 0, false);
			dialog.show();
		}
		else
		{
			// Sends the same code as OK, so the caller treats a skipped dialog like a confirmed
			// one.
			if (handler != null)
			{
				handler.sendEmptyMessage(100150);
			}
		}
	}

}
