/*
 * Shows a new-version prompt built from an Update model, with an upgrade button and a cancel or
 * exit button. For an optional update started from LoadingActivity, a "do not remind" choice is
 * saved in the "appInfo" preferences with a timestamp. While that timestamp is under 7 days old,
 * the dialog is skipped and the handler gets 1000060 at once. Upgrade opens ApkDownloadDialog;
 * cancel either exits the app when the update is forced or sends 1000060. msgFailure turns request
 * errors into toasts.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.LoadingActivity;
import com.talnevio.ring.activity.SettingActivity;
import com.talnevio.ring.config.ChannelConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.model.Update;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

/**
 * 检测后更新提示
 */

public class UpdateDialog implements View.OnClickListener {

	private TextView ok;
	private TextView cancel;
	private Dialog dialog;
	private Update updateModel;
	private Context context;
	/**
	 * checked mirrors the "do not remind" box and is written to preferences on any button click.
	 */
	private boolean mustUpdate, checked = false;
	private Handler handler;

	/**
	 * The activity must be a LoadingActivity or a SettingActivity, because onClick casts to one of
	 * them.
	 */
	public UpdateDialog(Activity activity, Update updateModel, Handler handler) {
		this.context = activity;
		this.updateModel = updateModel;
		this.mustUpdate = updateModel.isMustUpdate();

		this.handler = handler;
	}

	@SuppressLint("InflateParams")
	public void buildDialog() {
		
		//判断剩余时间
		SharedPreferences sp = context.getSharedPreferences(
				"appInfo", Activity.MODE_PRIVATE);
		// A stored 0, which is the default and also what an unchecked click saves, makes the
		// elapsed days huge, so the prompt shows.
		long time = sp.getLong("updateRemainTime", 0);

		// 86400000 ms is one day, and the integer division floors the result. A timestamp saved
		// 6.9 days ago gives 6 < 7, so the prompt is skipped; at 7 days it shows again.
		if (context instanceof LoadingActivity && !mustUpdate
				&& (System.currentTimeMillis() - time)/86400000L < 7) {
			if (handler != null) {
				handler.sendEmptyMessage(1000060);
			}
			return;
		}
		// 初始化一个自定义Dialog
		dialog = new Dialog(context, R.style.CustomDialog);
		// 从dialog_update布局填充转换一个视图，返回一个View视图
		View view = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.dialog_update, null);
		TextView versionStr = (TextView) view.findViewById(R.id.versionStr);
		TextView tvMustUpdate = (TextView) view.findViewById(R.id.mustUpdate);
		TextView updateContent = (TextView) view
				.findViewById(R.id.updateContent);
		final ImageView checkImg;
		//不再提醒
		LinearLayout doNotRemain = (LinearLayout) view
				.findViewById(R.id.doNotRemain);
		checkImg = (ImageView) view.findViewById(R.id.checkImg);
		// The box is shown only for optional updates on LoadingActivity and starts with the saved
		// checked state.
		if (context instanceof LoadingActivity && !mustUpdate) {
			sp = context.getSharedPreferences("appInfo",
					Activity.MODE_PRIVATE);
			if (sp.getBoolean("updateDoNotRemainChecked",
					false)) {
				checked = true;
				checkImg.setImageResource(R.drawable.select_true_2);
			}
			doNotRemain.setVisibility(View.VISIBLE);
			doNotRemain.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (checked) {
						checked = false;
						checkImg.setImageResource(R.drawable.select_false_2);
					} else {
						checked = true;
						checkImg.setImageResource(R.drawable.select_true_2);
					}
				}
			});
		} else {
			doNotRemain.setVisibility(View.GONE);
		}
		
		ok = (TextView) view.findViewById(R.id.ok);
		ok.setText("升级");
		cancel = (TextView) view.findViewById(R.id.cancel);

		versionStr
				.setText(ToolsUtil.isStringNullOrEmpty(updateModel
						.getUpdateStr()) ? "未知版本" : updateModel.getUpdateStr());

		String message = updateModel.getUpdateMessage();
		updateContent.setText(ToolsUtil.isStringNullOrEmpty(message) ? "无"
				: message);
		updateContent.setMovementMethod(ScrollingMovementMethod.getInstance());
		if (updateModel.isMustUpdate()) {
			tvMustUpdate.setVisibility(View.VISIBLE);
			cancel.setText("退出");
		} else {
			tvMustUpdate.setVisibility(View.GONE);
			cancel.setText("取消");
		}
		// 设置监听
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);

		dialog = new DialogUtil().buildSettingDialog(context, view, "发现新版本",
				true, true, false, 1, 0, false);
		// Since the dialog is not cancelable, the back key is handled by the key listener below.
		dialog.setCancelable(false);
		if (!mustUpdate) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (handler != null) {
						Message msg = new Message();
						msg.what = 100011;
						msg.arg1 = updateModel.isMustUpdate() ? 1 : 0;
						handler.sendMessage(msg);
					}
				}
			});
		}
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:

					// Back goes through cancel's click path; returning false leaves the event
					// unconsumed.
					cancel.performClick();
					break;

				default:
					break;
				}
				return false;
			}
		});

		dialog.show();
	}

	@Override
	public void onClick(View v) {
		//不再提醒
		if (context instanceof LoadingActivity && !mustUpdate) {
			// A checked box saves the current time, which starts the 7-day skip; unchecked saves
			// 0, which turns it off.
			long time = 0;
			if (checked) {
				time = System.currentTimeMillis();
			}
			context.getSharedPreferences("appInfo",
					Activity.MODE_PRIVATE).edit()
					.putLong("updateRemainTime", time).commit();
			context.getSharedPreferences("appInfo",
					Activity.MODE_PRIVATE).edit()
					.putBoolean("updateDoNotRemainChecked", checked)
					.commit();
		}
		
		switch (v.getId()) {
		case R.id.ok:

			ApkDownloadDialog update;
			if (context instanceof LoadingActivity) {
				update = new ApkDownloadDialog((LoadingActivity) context,
						mustUpdate, handler);
			} else {
				update = new ApkDownloadDialog((SettingActivity) context,
						mustUpdate, handler);
			}
			update.buildDialog(ChannelConstants.DOWNLOAD_URL);

			break;
		case R.id.cancel:
			if (mustUpdate) {
				// A forced update cannot be declined, so cancelling stops playback, clears
				// notification 12138 and closes every activity.
				UserConstants.getPlayer(context).destroyPlaying();
				// 强制更新取消后退出掉应用程序
				((NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE))
						.cancel(12138);
				ScreenManager.popAllActivity();
			} else {
				if (handler != null) {
					handler.sendEmptyMessage(1000060);
				}

				dialog.dismiss();
			}
			break;
		default:
			break;
		}
		// Runs on every click, including upgrade, after the download dialog has been started.
		dialog.dismiss();
	}

	/**
	 * errorNo 0 or a null message means a timeout. Otherwise codes of 500 and above mean a server
	 * error and 400–499 a path error, so 404 shows the path error, and lower codes show the
	 * server's text.
	 */
	public void msgFailure(int errorNo, String strMsg) {
		if (errorNo == 0 || strMsg == null) {
			ToolsUtil.makeToast(context, "连接超时，请重试");
		} else {
			if (errorNo >= 500)
				ToolsUtil.makeToast(context, "服务器出错");
			else if (errorNo >= 400) {
				ToolsUtil.makeToast(context, "路径错误");
			} else {
				ToolsUtil.makeToast(context, strMsg);
			}
		}
	}
}
