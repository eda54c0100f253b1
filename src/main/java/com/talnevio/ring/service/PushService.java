package com.talnevio.ring.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UrlConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.PushHelper2;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.enums.PushMsgEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.PushMessage;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 消息推送服务：推送消息保存在 PushHelper2 中；启动、登录和网络恢复时读取已登录用户的新消息，
 * 收到新消息时广播 com.talnevio.receivePush；消息界面通过 getPushData 读取、updatePushData 写回已登录用户的消息列表。
 * 消息开关关闭时只接收通知（MESSAGE）和回复（FEEDBACK、REPLY），不接收推荐的网页、歌单和歌曲。
 */
public class PushService extends Service {

	private PushHelper2 helper;
	private FinalHttp finalHttp;
	private Gson gson;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		helper = new PushHelper2(this);
		finalHttp = new FinalHttp();
		gson = new Gson();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("getPushData", false)) {
			// 回复消息界面
			Intent data = new Intent("com.talnevio.getPushData");
			data.putExtra("pushData", helper.queryPushStringByPhoneNumber(signedInMobile()));
			sendBroadcast(data);
		} else if (intent != null && intent.getBooleanExtra("updatePushData", false)) {
			// 消息界面已读、删除后写回
			updatePushData(intent.getStringExtra("pushData"));
		} else if (intent != null && intent.getStringExtra("egg") != null) {
			// 砸蛋中奖消息
			receiveEgg(intent.getStringExtra("egg"));
		} else if (intent != null && intent.getBooleanExtra("isPushSwitchBroadcast", false)) {
			BaseConstants.pushSwitch = intent.getBooleanExtra("pushSwitch", true);
			getSharedPreferences("appInfo", 0).edit().putBoolean("pushSwitch", BaseConstants.pushSwitch).commit();
		} else {
			// 启动、登录（isLogin）、网络恢复（hasNet）：读取新消息
			getPushRecode();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 已登录用户的手机号，未登录时为 null
	 */
	private String signedInMobile() {
		UserInfo userInfo = new UserHelper(this).queryUserInfo();
		return userInfo == null ? null : userInfo.getMobile();
	}

	/**
	 * 写回消息界面的列表：已登录时保留其他号码的消息，未登录时界面持有全部消息，整体替换
	 */
	private void updatePushData(String pushData) {
		String mobile = signedInMobile();
		if (ToolsUtil.isStringNullOrEmpty(mobile)) {
			helper.updatePush(pushData);
			return;
		}
		List<PushMessage> list = gson.fromJson(pushData, new TypeToken<List<PushMessage>>() {
		}.getType());
		for (PushMessage model : helper.queryPush()) {
			if (!mobile.equals(model.getPhone())) {
				list.add(model);
			}
		}
		helper.updatePush(gson.toJson(list));
	}

	/**
	 * 从服务器读取已登录用户未读取过的推送消息
	 */
	private void getPushRecode() {
		UserInfo userInfo = new UserHelper(this).queryUserInfo();
		if (userInfo == null) {
			return;
		}
		Header[] headers = new Header[] { new BasicHeader("token", userInfo.getToken()) };
		finalHttp.post(UrlConstants.TB_PUSH_RECODE, headers, new AjaxParams(), null, new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				LogUtil.info("getPushRecode onSuccess=" + t);
				String code, message;
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					return;
				}
				if (!"SUCCESS".equals(code)) {
					return;
				}
				List<PushMessage> list = null;
				try {
					list = gson.fromJson(message, new TypeToken<List<PushMessage>>() {
					}.getType());
				} catch (JsonSyntaxException e) {
				}
				if (list != null) {
					receive(list);
				}
			}

			@Override
			public void onFailure(String s, int errorNo, String strMsg) {
				LogUtil.error("getPushRecode onFailure=" + strMsg + " (" + errorNo + ")");
			}
		});
	}

	private void receiveEgg(String egg) {
		PushMessage model = new PushMessage();
		try {
			JsonObject jsonObject = JsonParser.parseString(egg).getAsJsonObject();
			model.setType(jsonObject.get("type").getAsString());
			model.setContent(jsonObject.get("content").toString());
		} catch (RuntimeException e) {
			return;
		}
		model.setUuid(UUID.randomUUID().toString());
		model.setTime(String.valueOf(System.currentTimeMillis()));
		model.setPhone(signedInMobile());
		List<PushMessage> list = new ArrayList<PushMessage>();
		list.add(model);
		receive(list);
	}

	/**
	 * 保存新消息，有新消息时通知各界面
	 */
	private void receive(List<PushMessage> list) {
		int count = 0;
		for (PushMessage model : list) {
			String type = model.getType();
			if (!BaseConstants.pushSwitch && !PushMsgEnum.MESSAGE.name().equals(type)
					&& !PushMsgEnum.FEEDBACK.name().equals(type) && !PushMsgEnum.REPLY.name().equals(type)) {
				continue;
			}
			helper.insertPush(model);
			if (PushMsgEnum.FEEDBACK.name().equals(type)) {
				UserConstants.hasNewFeedbackMessage = true;
			}
			count++;
		}
		if (count > 0) {
			UserConstants.hasNewPushMessage = true;
			sendBroadcast(new Intent("com.talnevio.receivePush"));
		}
	}
}
