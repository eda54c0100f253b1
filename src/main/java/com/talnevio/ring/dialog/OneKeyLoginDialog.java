/*
 * Runs a one-key login. build registers a broadcast receiver, shows a usage prompt through
 * DoNotRemainDialog, and gives that prompt MyHandler. When MyHandler gets 100150 it shows an
 * optional spinner and starts the push service with isLogin set. When it gets 100151 it closes
 * everything and forwards 100131 to the caller's Handler. The receiver reports 100020 on success
 * or 100131 on failure to the caller. Every path ends in dismiss, which also unregisters the
 * receiver, so build must run first.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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

import java.lang.ref.WeakReference;

public class OneKeyLoginDialog {
	/**
	 * Context
	 */
	private Context context;

	/**
	 * Handler
	 */
	private MyHandler handler;

	/**
	 * Handler
	 */
	private Handler mHandler;

	/**
	 * 加载动画
	 */
	private Animation rotate;

	/**
	 * 是否显示对话框
	 */
	private boolean showDialog;

	/**
	 * 对话框
	 */
	private Dialog dialog;

	/**
	 * BroadcastReceiver
	 */
	private BroadcastReceiver receiver;

	/**
	 * IntentFilter
	 */
	private IntentFilter filter;

	/**
	 * Handler
	 */
	static class MyHandler extends Handler {
		/**
		 * The outer object is held weakly so it can be collected while messages are still queued;
		 * handleMessage then drops them.
		 */
		private WeakReference<OneKeyLoginDialog> reference;

		public MyHandler(final OneKeyLoginDialog dialog) {
			reference = new WeakReference<>(dialog);
		}

		@Override
		public void handleMessage(final Message msg) {
			OneKeyLoginDialog dialog = reference.get();
			if (dialog == null) {
				return;
			}

			switch (msg.what) {
			case 100150:
				dialog.buildDialog();
				dialog.login();
				break;

			case 100151:
				dialog.dismiss();
				if (dialog.mHandler != null) {
					dialog.mHandler.sendEmptyMessage(100131);
				}
				break;
			}
		}
	}

	/**
	 * 构造方法
	 */
	public OneKeyLoginDialog(final Context context, final Handler handler) {
		this.context = context;
		this.mHandler = handler;
		this.handler = new MyHandler(this);
		rotate = AnimationUtils.loadAnimation(context, R.anim.progress_rotate);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Only the two actions added to filter reach this receiver, and either one ends in
				// the dismiss below.
				if ("com.talnevio.oneKeyLoginSuccess".equals(intent.getAction())) {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(100020);
					}
				} else if ("com.talnevio.oneKeyLoginFailure"
						.equals(intent.getAction())) {
					ToolsUtil.makeToast(context, "一键登录失败，为您转到普通登录方式");
					if (mHandler != null) {
						mHandler.sendEmptyMessage(100131);
					}
				}
				dismiss();
			}
		};
		filter = new IntentFilter();
		filter.addAction("com.talnevio.oneKeyLoginSuccess");
		filter.addAction("com.talnevio.oneKeyLoginFailure");
	}

	/**
	 * 创建对话框
	 */
	@SuppressLint("InflateParams")
	public void build(final boolean showDialog) {
		// 注册广播接收器
		if (Build.VERSION.SDK_INT >= 33) {
			// From API 33 the receiver is registered as not exported, so only broadcasts from
			// within the app reach it.
			context.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			// Below 33 it is exported, so only senders that hold this app's signature
			// permission reach it.
			context.registerReceiver(receiver, filter,
					"com.talnevio.ringtwo.permission.ONE_KEY_LOGIN", null);
		}
		// 创建对话框
		new DoNotRemainDialog(context, handler, "sendSmsDoNotRemain")
				.buildDialog("一键登录使用提示",
						"亲，您正在使用一键登录功能，这将会在登录过程中发送一条验证短信至服务器。"
								+ "本功能不会扣除您的任何业务资费，若产生短信资费则由运营商收取。"
								+ "点击确定将发送短信，点击取消转到普通登录方式。");
		// showDialog is read only later, when MyHandler handles 100150 and calls buildDialog.
		this.showDialog = showDialog;
	}

	/**
	 * 创建对话框
	 */
	@SuppressLint("InflateParams")
	private void buildDialog() {
		// With showDialog false no spinner is created and dialog stays null, which dismiss checks
		// for.
		if (showDialog) {
			dialog = new Dialog(context, R.style.CustomDialog_3);
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.dialog_delete, null);
			((TextView) view.findViewById(R.id.progress_title)).setText("正在登录...");
			((TextView) view.findViewById(R.id.progress_title))
					.setTextColor(Color.parseColor("#FFFFFF"));
			final ImageView progressImg = (ImageView) view
					.findViewById(R.id.progress_img);
			progressImg.startAnimation(rotate);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			// The spinner is not cancelable, so the back key cannot close it; it ends only through
			// dismiss.
			dialog.setCancelable(false);
			final Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);
			window.setWindowAnimations(R.style.dialog_animation);
			dialog.show();
		}
	}

	/**
	 * 登录操作
	 */
	private void login() {
		Intent intent = new Intent("com.talnevio.pushService");
		// Setting the package limits the service intent to this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("isLogin", true);
		context.startService(intent);
	}

	/**
	 * 销毁对话框
	 */
	private void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// This pairs with the registration in build; dismiss is reached from the receiver and from
		// the 100151 case.
		context.unregisterReceiver(receiver);
	}
}
