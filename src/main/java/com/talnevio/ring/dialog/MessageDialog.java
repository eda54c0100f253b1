/*
 * Shows a message dialog with up to three buttons (ok, cancel, custom) and reports which one was
 * tapped to the caller's Handler. The caller builds it with a Handler, an opaque arg and a
 * resultCode, then calls one of the buildDialog overloads. Each tap posts a Message with a
 * button-specific what code, the resultCode in arg1 and arg in obj, then closes the dialog.
 * textSize is shared between the two overloads and lasts for a single build only.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

public class MessageDialog {
	/**
	 * Context
	 */
	private Context context;

	/**
	 * 返回结果Handler
	 */
	private Handler handler;

	/**
	 * 对话框
	 */
	private Dialog dialog;

	/**
	 * 参数
	 */
	private Object arg;

	/**
	 * 返回码
	 */
	private int resultCode;

	/**
	 * 文本大小
	 */
	private int textSize = -1;

	/**
	 * 构造方法
	 */
	public MessageDialog(final Context context, final Handler handler,
			final Object arg, final int resultCode) {
		this.context = context;
		this.handler = handler;
		this.arg = arg;
		this.resultCode = resultCode;
	}

	/**
	 * 创建对话框
	 */
	public void buildDialog(final String title, final String message,
			final int textSize, final int buttonStyle,
			final String customContent) {
		// Sizes below 6 are ignored and the layout's default stays: for example, 4 leaves textSize
		// at -1, while 14 is applied by the call below.
		if (textSize >= 6) {
			this.textSize = textSize;
		}
		buildDialog(title, message, buttonStyle, customContent);
	}

	/**
	 * 创建对话框
	 */
	@SuppressLint("InflateParams")
	public void buildDialog(final String title, final String message,
			final int buttonStyle, final String customContent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog_message, null);
		TextView content = (TextView) view.findViewById(R.id.message);
		if (textSize != -1) {
			content.setTextSize(textSize);
			// Reset so that a later call to the four-argument overload does not reuse this size.
			textSize = -1;
		}
		content.setText(ToolsUtil.isStringNullOrEmpty(message) ? "" : message);
		final TextView ok = (TextView) view.findViewById(R.id.ok);
		final TextView cancel = (TextView) view.findViewById(R.id.cancel);
		final TextView custom = (TextView) view.findViewById(R.id.custom);
		final View d1 = view.findViewById(R.id.d1), d2 = view
				.findViewById(R.id.d2);
		// An empty or null customContent falls back to a fixed default label.
		custom.setText(ToolsUtil.isStringNullOrEmpty(customContent) ? "自定义"
				: customContent);
		// Style 1 hides d1, cancel and custom and gives ok a background for a lone button. Style 2
		// hides d2 and shows custom. Style 3 hides cancel and d1 and shows d2 and custom. Any
		// other value keeps the layout's default visibility.
		switch (buttonStyle) {
		case 1:
			d1.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			custom.setVisibility(View.GONE);
			ok.setBackgroundResource(R.drawable.list_item_press_5);
			break;
		case 2:
			d2.setVisibility(View.GONE);
			custom.setBackgroundResource(R.drawable.list_item_press_3);
			custom.setVisibility(View.VISIBLE);
			break;
		case 3:
			cancel.setVisibility(View.GONE);
			d1.setVisibility(View.GONE);
			d2.setVisibility(View.VISIBLE);
			custom.setBackgroundResource(R.drawable.list_item_press_3);
			custom.setVisibility(View.VISIBLE);
			break;
		}
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Without a handler the tap only closes the dialog; the cancel and custom buttons
				// follow the same pattern with their own what codes.
				if (handler != null) {
					Message message = handler.obtainMessage();
					message.what = 100010;
					message.arg1 = resultCode;
					message.obj = arg;
					message.sendToTarget();
				}
				// dialog is read at tap time, so it refers to the dialog assigned at the end of
				// buildDialog, before show().
				dialog.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (handler != null) {
					Message message = handler.obtainMessage();
					message.what = 100011;
					message.arg1 = resultCode;
					message.obj = arg;
					message.sendToTarget();
				}
				dialog.dismiss();
			}
		});
		custom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (handler != null) {
					Message message = handler.obtainMessage();
					message.what = 100012;
					message.arg1 = resultCode;
					message.obj = arg;
					message.sendToTarget();
				}
				dialog.dismiss();
			}
		});
		dialog = new DialogUtil().buildSettingDialog(context, view, title,
				true, true, false, 1, 0, false);
		dialog.show();
	}
}
