/*
 * Warns that a mobile data connection is in use and offers to continue or to open the wireless
 * settings, with a toggle to stop further reminders. The toggle state lives in checked and is
 * saved to the appInfo preferences only when continue is tapped; the settings button leaves the
 * preference unchanged.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ringtwo.R;

public class MobileNetCheckDialog {
	/**
	 * Context
	 */
	private Context context;

	/**
	 * 对话框
	 */
	private Dialog dialog;

	/**
	 * checked标志
	 */
	private boolean checked = false;

	/**
	 * 构造方法
	 */
	public MobileNetCheckDialog(final Context context) {
		this.context = context;
	}

	/**
	 * 创建对话框
	 */
	@SuppressLint("InflateParams")
	public void buildDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_mobile_net_check, null);
		LinearLayout doNotRemain = (LinearLayout) view
				.findViewById(R.id.doNotRemain);
		final ImageView checkImg = (ImageView) view.findViewById(R.id.checkImg);
		// The layout's ok and cancel views are relabelled and reused as the continue and settings
		// buttons.
		final TextView tvContinue = (TextView) view.findViewById(R.id.ok);
		tvContinue.setText("继续");
		final TextView tvSetting = (TextView) view.findViewById(R.id.cancel);
		tvSetting.setText("设置");

		doNotRemain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each tap flips checked and swaps the check image, so two taps bring back the
				// starting unchecked state.
				if (checked) {
					checked = false;
					checkImg.setImageResource(R.drawable.select_false_2);
				} else {
					checked = true;
					checkImg.setImageResource(R.drawable.select_true_2);
				}
			}
		});
		tvContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Only a checked box writes the flag; an unchecked box never writes false, so a
				// flag set earlier stays true. commit() writes synchronously before the dialog
				// closes.
				if (checked) {
					SharedPreferences preferences = context
							.getSharedPreferences("appInfo", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("mobileNetDoNotRemain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		tvSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent intent;
				// API levels above 10 use the public wireless settings action; older levels target
				// the settings activity by explicit component name.
				if (Build.VERSION.SDK_INT > 10)
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				else {
					intent = new Intent();
					ComponentName component = new ComponentName(
							"com.android.settings",
							"com.android.settings.WirelessSettings");
					intent.setComponent(component);
					intent.setAction(android.content.Intent.ACTION_VIEW);
				}
				context.startActivity(intent);
				dialog.dismiss();
			}
		});

		dialog = new DialogUtil().buildSettingDialog(context, view, "温馨提示",
				true, true, false, 1, 0, false);
		dialog.show();
	}
}
