package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonSyntaxException;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.ChannelConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.UpdateDialog;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.model.Update;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * 欢迎界面（启动界面）：读取保存的设置，启动下载和推送服务，检测新版本，
 * 然后进入引导页（本版本第一次启动）或标签页
 */
public class LoadingActivity extends ParentActivity {

	private MyHandler handler;
	private PhoneUtil util;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		initObj(this);
		handler = new MyHandler(this);
		util = new PhoneUtil(this);

		// 保存的设置
		SharedPreferences sp = getSharedPreferences("appInfo", 0);
		BaseConstants.dataSwitch = sp.getBoolean("dataEconomy", false);
		BaseConstants.pushSwitch = sp.getBoolean("pushSwitch", true);
		BaseConstants.currentNetState = util.getNetState();
		// 已登录的用户
		UserConstants.setUserInfo(new UserHelper(this).queryUserInfo());

		// 下载路径由下载服务保存，启动时由它广播回来
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String path = intent.getStringExtra("downloadPath");
				if (!ToolsUtil.isStringNullOrEmpty(path)) {
					BaseConstants.downloadPath = path;
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.talnevio.downloadPathChanged");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		Intent downloadService = new Intent("com.talnevio.downloadService");
		downloadService.setPackage(getPackageName());// 隐式调用封闭
		downloadService.putExtra("isLoadingActivityStarted", true);
		startService(downloadService);

		// 推送服务
		Intent pushService = new Intent("com.talnevio.pushService");
		pushService.setPackage(getPackageName());
		startService(pushService);

		getVersionMsg();
	}

	/**
	 * 获取版本信息，有新版本时提示更新，否则继续
	 */
	private void getVersionMsg() {
		finalHttp.get(ChannelConstants.UPDATE_MSG_URL, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				LogUtil.error("getVersionMsg onSuccess=" + t);
				Update model = null;
				try {
					model = gson.fromJson(t, Update.class);
				} catch (JsonSyntaxException e) {

				}
				if (model != null && model.getVersionCode() > util.getAppVersionCode()) {
					new UpdateDialog(LoadingActivity.this, model, handler).buildDialog();
				} else {
					goOn();
				}
			}

			@Override
			public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("getVersionMsg onFailure=" + strMsg + " (" + errorNo + ")");
				goOn();
			}
		});
	}

	/**
	 * 本版本第一次启动进入引导页，否则进入标签页
	 */
	private void goOn() {
		if (getSharedPreferences("appInfo", 0).getInt("showGuide", 0) != util.getAppVersionCode()) {
			startActivity(new Intent(this, AppGuideActivity.class));
		} else {
			startActivity(new Intent(this, TabLayoutActivity.class));
		}
		ScreenManager.popActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		ScreenManager.popActivityWithoutFinish(this);
		super.onDestroy();
	}

	static class MyHandler extends Handler {

		private WeakReference<LoadingActivity> reference;

		public MyHandler(LoadingActivity activity) {
			reference = new WeakReference<LoadingActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			LoadingActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case 100011:
				// 更新提示被取消：强制更新时退出，否则继续
				if (msg.arg1 == 1) {
					ScreenManager.popAllActivity();
				} else {
					activity.goOn();
				}
				break;
			case 1000060:
				// 不更新，继续
				activity.goOn();
				break;
			default:
				break;
			}
		}
	}
}
