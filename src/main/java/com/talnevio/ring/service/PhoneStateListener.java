package com.talnevio.ring.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;

/**
 * Pauses playback while a call is active and resumes it when the phone returns to idle. Whenever a
 * network is present, it starts the push service.
 */
public class PhoneStateListener extends BroadcastReceiver {
	private PhoneUtil util;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// 主叫电话
			LogUtil.error("呼出电话");
			// 若处于播放状态，暂停播放
			BaseConstants.isPhoneCall = true;
			if (UserConstants.getPlayer(context) != null) {
				BaseConstants.isPaused = true;
				UserConstants.getPlayer(context).pause();
				LogUtil.error("暂停播放");
			}

		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			// 来电/去电
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				// 电话接通/响铃
				LogUtil.error("电话响铃或接通");

				// 若处于播放状态，暂停播放
				BaseConstants.isPhoneCall = true;
				if (UserConstants.getPlayer(context) != null) {
					BaseConstants.isPaused = true;
					UserConstants.getPlayer(context).pause();
					LogUtil.error("暂停播放");
				}

			} else {
				// 空闲
				LogUtil.error("电话空闲");
				// Nothing resumes unless a call was seen first, so an idle broadcast on its own
				// leaves the player alone.
				if (BaseConstants.isPhoneCall && UserConstants.getPlayer(context) != null) {
					BaseConstants.isPhoneCall = false;

					if (BaseConstants.isPaused) {
						// 电话接通之前有播放,恢复
						BaseConstants.isPaused = false;
						if (UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_PAUSED) {
							// state为2时是暂停状态，才需要恢复
							UserConstants.getPlayer(context).continuePlay();
							LogUtil.error("恢复播放");
						}

					}
				}
			}

		} else if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// 电量已经改变
			LogUtil.error("电量已经改变");
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			LogUtil.error("网络状态已经改变");

			if (util == null) {
				util = new PhoneUtil(context);
			}
			// States 0, 1 and 2 all count as connected and start the service. -1 means no network.
			int state = util.getNetState();
			switch (state) {
			case 0:
				BaseConstants.currentNetState = 0;
				startPushService(context);
				break;
			case 1:
				BaseConstants.currentNetState = 1;
				startPushService(context);
				break;
			case 2:
				BaseConstants.currentNetState = 2;
				startPushService(context);
				break;
			case -1: // 无网络
				BaseConstants.currentNetState = -1;
				LogUtil.error("无网络，不启动service");
				break;
			default:
				break;
			}
		}

	}

	private void startPushService(Context context) {
		LogUtil.error("有网络，启动service");
		Intent pushService = new Intent("com.talnevio.pushService");
		// Limiting the package keeps the action from resolving to another app's service.
		pushService.setPackage(context.getPackageName());
		pushService.putExtra("hasNet", true);
		context.startService(pushService);
	}
}
