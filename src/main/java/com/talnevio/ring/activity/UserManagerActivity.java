/*
 * Builds the user tab, which shows login state, the phone's current ringtones, VIP status and the
 * user's ringback tone, and links to the other user pages. Each onResume reads the system
 * ringtones in getCurrentRing, then getUserData fills the profile and calls isVIP. isVIP picks
 * isCMVIP or isCTVIP by userType, and each sends a result code to MyHandler. For every code except
 * 100091, MyHandler then calls queryRingtone, whose ringMyCM or ringMyCT posts Runnables that set
 * the ringback text and the "更改"/"设置"/"开通" and "重新获取" controls. The text of the refresh and
 * tvChangeRingtone views doubles as state: their click listeners branch on the label they
 * currently show.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtListRsp;
import com.cmsc.cmmusic.common.data.CrbtOpenCheckRsp;
import com.cmsc.cmmusic.common.data.QueryResult;
import com.cmsc.cmmusic.common.data.ToneInfo;
import com.google.gson.JsonSyntaxException;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.RingToneDialogCM;
import com.talnevio.ring.dialog.RingToneDialogCT;
import com.talnevio.ring.dialog.SignInDialog;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.MyRingtoneInfo;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class UserManagerActivity extends ParentActivity {
	
	/**
	 * Created on the main thread in onCreate, so both its messages and its posted Runnables run on
	 * the UI thread, including those sent from worker threads and HTTP callbacks.
	 */
	private MyHandler						handler;
	private TextView						tvMyRing, tvPhone, tvNotification, tvAlarm, tvLogin;
	/**
	 * Set from the mobile number in getUserData. 0 takes the CM paths, 2 the CT paths and 1 shows
	 * a not-supported message. The default -1 matches no case in any switch, so VIP and ringback
	 * queries do nothing until a logged-in user has been loaded.
	 */
	private int								userType				= -1;
	/**
	 * Written only by the 100040 and 100041 messages. ringMyCT reads it to decide whether the
	 * refresh view is shown next to a found ringback tone.
	 */
	private boolean							isVip					= false;
	private SharedPreferences				preferences;
	private LinearLayout					login;
	private TextView						vip;
	private ImageManager					manager;
	private CircleImageView					userHeadImg;
	private TextView						userId;
	private TextView						tvChangeRingtone;
	private LinearLayout					changeRingtone;
	private TextView						refresh;
	/**
	 * URL of the head image last handed to the ImageManager, so an unchanged URL is not reloaded
	 * on every resume. Logout resets it to "" so the next user's image always loads.
	 */
	private String							lastHeadImg;
	private ImageView						feedbackNewReply, pushNewReply;
	private BroadcastReceiver				receiver;
	/**
	 * exitTime and exitCount together implement the press-back-twice-to-exit check in onKeyDown.
	 */
	private long							exitTime				= 0;
	private int								exitCount				= 0;
	private PhoneUtil						util;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_manager);
		this.initObj(this);
		// 计数
		MobclickAgent.onEvent(this, "enter_user_manager_activity");
		util = new PhoneUtil(this);
		handler = new MyHandler(this);
		manager = ImageManager.from(this, false);
		userHeadImg = (CircleImageView) findViewById(R.id.userHead);
		// Tapping the avatar behaves exactly like tapping the name, so both share the
		// login-or-profile choice made in the userId listener.
		userHeadImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				userId.performClick();
			}
		});
		userId = (TextView) findViewById(R.id.username);
		userId.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// With no user loaded, this fires whichever listener login currently holds;
				// getUserData swaps that listener between the login screen and the profile screen.
				if (UserConstants.getUserInfo() == null) {
					login.performClick();
				} else {
					startActivity(new Intent(UserManagerActivity.this, UserInfoActivity.class));
				}
			}
		});
		feedbackNewReply = (ImageView) findViewById(R.id.feedbackNewReply);
		pushNewReply = (ImageView) findViewById(R.id.pushNewReply);
		// The same badge logic is repeated in onResume, so the badges also update after returning
		// from another screen.
		if (UserConstants.hasNewFeedbackMessage)
			feedbackNewReply.setVisibility(View.VISIBLE);
		else
			feedbackNewReply.setVisibility(View.GONE);
		if (UserConstants.hasNewPushMessage)
			pushNewReply.setVisibility(View.VISIBLE);
		else
			pushNewReply.setVisibility(View.GONE);
		vip = (TextView) findViewById(R.id.vip);
		// The cached "isVIP" flag lets the VIP badge show before the network check finishes.
		// MyHandler rewrites this flag with every VIP result.
		preferences = getSharedPreferences("appInfo", Context.MODE_PRIVATE);
		if (preferences.getBoolean("isVIP", false))
			vip.setVisibility(View.VISIBLE);
		else
			vip.setVisibility(View.GONE);
		refresh = (TextView) findViewById(R.id.refresh);
		// The action depends on the label: "开通VIP" (set by the 100041 message) opens the dialog
		// for the user's type with mode 2, and "重新获取" (set by the error Runnables) restarts the
		// whole VIP check and ringback query.
		refresh.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ("开通VIP".equals(refresh.getText().toString())) {
					switch (userType) {
						case 0: {
							RingToneDialogCM dialogCM = new RingToneDialogCM(UserManagerActivity.this, null, 2, handler);
							dialogCM.buildDialog();
							break;
						}
						case 2: {
							RingToneDialogCT dialogCT = new RingToneDialogCT(UserManagerActivity.this, null, 2, handler);
							dialogCT.buildDialog();
							break;
						}
					}
				} else if ("重新获取".equals(refresh.getText().toString())) {
					// The view is hidden before the retry, so a second tap cannot start a parallel
					// query; it only reappears if that query fails or finds a non-VIP ringback
					// tone.
					tvMyRing.setText("获取中...");
					refresh.setVisibility(View.GONE);
					isVIP();
				}
			}
		});
		tvMyRing = (TextView) findViewById(R.id.tvMyRing);
		tvMyRing.setText("查询中...");
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvNotification = (TextView) findViewById(R.id.tvNotification);
		tvAlarm = (TextView) findViewById(R.id.tvAlarm);
		login = (LinearLayout) findViewById(R.id.login);
		tvLogin = (TextView) findViewById(R.id.tvLogin);
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 147 is the one onActivityResult treats as a login attempt.
				// getUserData installs the same launch when no user is logged in.
				startActivityForResult(new Intent(UserManagerActivity.this, LoginActivity.class), 147);
			}
		});
		findViewById(R.id.history).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserManagerActivity.this, PlayingHistoryActivity.class));
			}
		});
		findViewById(R.id.collection).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserManagerActivity.this, CollectionManagerActivity.class));
			}
		});
		findViewById(R.id.download).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserManagerActivity.this, DownloadManagerActivity.class));
			}
		});
		findViewById(R.id.myRingtoneBox).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UserConstants.getUserInfo() != null) {
					switch (userType) {
						case 0:
						case 2: {
							Intent intent = new Intent(UserManagerActivity.this, MyRingtoneBoxActivity.class);
							// The type is recomputed from the mobile number rather than taken from
							// userType, although both come from the same ToolsUtil call.
							intent.putExtra("userType", ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile()));
							startActivity(intent);
							break;
						}
						case 1: {
							ToolsUtil.makeToast(UserManagerActivity.this, "联通用户暂未推出该功能，敬请关注");
							break;
						}
						default:
							ToolsUtil.makeToast(UserManagerActivity.this, "暂不支持的运营商");
					}
				} else {
					ToolsUtil.makeToast(UserManagerActivity.this, "您还未登录，请登录后再使用");
				}
			}
		});
		findViewById(R.id.setting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserManagerActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		findViewById(R.id.myMessage).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserManagerActivity.this, PushActivity.class));
				// Tells other components that messages were opened. Type 1 is the value this
				// screen uses; the red dot itself is hidden only on the next onResume, based on
				// UserConstants.hasNewPushMessage.
				Intent intent = new Intent("com.talnevio.newMessageHasBeenRead");
				intent.putExtra("type", 1);
				sendBroadcast(intent);
			}
		});
		tvChangeRingtone = (TextView) findViewById(R.id.tvChangeRingtone);
		changeRingtone = (LinearLayout) findViewById(R.id.changeRingtone);
		changeRingtone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Labels come from MyHandler and the ringback Runnables. "开通" means ringback is
				// not enabled and opens the enable dialog with mode 3. "设置" and "更改" both
				// broadcast a switch to tab index 0, sub-page 1. Only "更改" also records statistics
				// events.
				if ("开通".equals(tvChangeRingtone.getText().toString())) {
					switch (userType) {
						case 0: {
							RingToneDialogCM dialogCM = new RingToneDialogCM(UserManagerActivity.this, null, 3, handler);
							dialogCM.buildDialog();
							break;
						}
						case 2: {
							RingToneDialogCT dialogCT = new RingToneDialogCT(UserManagerActivity.this, null, 3, handler);
							dialogCT.buildDialog();
							break;
						}
					}
				} else if ("设置".equals(tvChangeRingtone.getText().toString())) {
					Intent intent = new Intent("com.talnevio.tabLayoutChangeByIndex");
					intent.putExtra("index", 0);
					intent.putExtra("ringBoxIndex", 1);
					sendBroadcast(intent);
				} else if ("更改".equals(tvChangeRingtone.getText().toString())) {
					MobclickAgent.onEvent(UserManagerActivity.this, "change_ringtone");
					TalneVioStatistics.onEvent("用户", "更换彩铃");
					Intent intent = new Intent("com.talnevio.tabLayoutChangeByIndex");
					intent.putExtra("index", 0);
					intent.putExtra("ringBoxIndex", 1);
					sendBroadcast(intent);
				}
			}
		});
		findViewById(R.id.changePhone).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserManagerActivity.this, "change_phone");
				TalneVioStatistics.onEvent("用户", "更换来电");
				Intent intent = new Intent(UserManagerActivity.this, RingtoneSetActivity.class);
				intent.putExtra("ringSetType", 0);
				startActivity(intent);
			}
		});
		findViewById(R.id.changeNotification).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserManagerActivity.this, "change_notification");
				TalneVioStatistics.onEvent("用户", "更换短信");
				Intent intent = new Intent(UserManagerActivity.this, RingtoneSetActivity.class);
				intent.putExtra("ringSetType", 1);
				startActivity(intent);
			}
		});
		findViewById(R.id.changeAlarm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserManagerActivity.this, "change_alarm");
				TalneVioStatistics.onEvent("用户", "更换闹钟");
				Intent intent = new Intent(UserManagerActivity.this, RingtoneSetActivity.class);
				intent.putExtra("ringSetType", 2);
				startActivity(intent);
			}
		});
		findViewById(R.id.changeContacts).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserManagerActivity.this, "change_contacts");
				TalneVioStatistics.onEvent("用户", "更换联系人");
				Intent intent = new Intent(UserManagerActivity.this, RingtoneSetActivity.class);
				intent.putExtra("ringSetType", 3);
				startActivity(intent);
			}
		});
		findViewById(R.id.signIn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (UserConstants.getUserInfo() != null) {
					SignInDialog dialog = new SignInDialog(UserManagerActivity.this, handler);
					dialog.buildDialog();
				} else {
					ToolsUtil.makeToast(UserManagerActivity.this, "您还未登录，请登录后再使用");
				}
			}
		});
		// Keeps this tab in step with login and logout done elsewhere in the app, and lights the
		// push badge when a push arrives while the tab exists.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if ("com.talnevio.userLogin".equals(intent.getAction())) {
					getUserData();
				} else if ("com.talnevio.userLogout".equals(intent.getAction())) {
					// Clears both the in-memory user and the stored copy, so the getUserData call
					// below takes the logged-out branch.
					UserConstants.setUserInfo(null);
					new UserHelper(UserManagerActivity.this).clearUserInfo();
					lastHeadImg = "";
					refresh.setVisibility(View.GONE);
					getUserData();
				} else if ("com.talnevio.receivePush".equals(intent.getAction())) {
					pushNewReply.setVisibility(View.VISIBLE);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.talnevio.userLogin");
		intentFilter.addAction("com.talnevio.userLogout");
		intentFilter.addAction("com.talnevio.receivePush");
		// Registered for the activity's whole lifetime; the matching unregisterReceiver is in
		// onDestroy.
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 147 with a "login" extra of true counts as success. Any other result,
		// including a cancelled login with null data, leaves the login entry visible.
		switch (requestCode) {
			case 147:
				if (data != null && data.getBooleanExtra("login", false)) {
					tvMyRing.setText("查询中...");
					// Clears any ringback text and button left from a previous user before the new
					// query runs.
					changeRingtone.setVisibility(View.INVISIBLE);
					ToolsUtil.makeToast(this, "登录成功");
					login.setVisibility(View.GONE);
					Intent service = new Intent("com.talnevio.pushService");
					// Setting the package makes the service intent explicit, which Android
					// requires before startService accepts it on API 21 and later.
					service.setPackage(getPackageName());
					startService(service);
					// getUserData shows the login row again, but now labelled "编辑" and pointing at
					// the profile page.
					getUserData();
				} else {
					login.setVisibility(View.VISIBLE);
				}
				break;
			default:
				login.setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * @discription 获得系统当前使用的铃声
	 */
	private void getCurrentRing() {
		// Reads the phone, alarm and notification ringtones in that order. Each name is reduced to
		// its last path segment without its extension, with "无" shown when nothing is left.
		RingtoneUtil ringtoneUtil = new RingtoneUtil(this);
		String str = ringtoneUtil.getRingtoneName(ringtoneUtil.getPhoneUri());
		// For example, "/system/media/audio/ringtones/Foo.ogg" becomes "Foo.ogg" here and "Foo"
		// after the extension step. A name without a separator is kept whole, because lastIndexOf
		// returns -1 and the substring starts at 0.
		str = str.substring(str.lastIndexOf(File.separator) + 1, str.length());
		if (str.contains(".")) {
			str = str.substring(0, str.lastIndexOf("."));
		}
		if ("".equals(str)) {
			tvPhone.setText("无");
		} else {
			tvPhone.setText(str);
		}
		str = ringtoneUtil.getRingtoneName(ringtoneUtil.getAlarmUri());
		str = str.substring(str.lastIndexOf(File.separator) + 1, str.length());
		if (str.contains(".")) {
			str = str.substring(0, str.lastIndexOf("."));
		}
		if ("".equals(str)) {
			tvAlarm.setText("无");
		} else {
			tvAlarm.setText(str);
		}
		str = ringtoneUtil.getRingtoneName(ringtoneUtil.getNotificationUri());
		str = str.substring(str.lastIndexOf(File.separator) + 1, str.length());
		if (str.contains(".")) {
			str = str.substring(0, str.lastIndexOf("."));
		}
		if ("".equals(str)) {
			tvNotification.setText("无");
		} else {
			tvNotification.setText(str);
		}
		// Chained here so every onResume also reloads the profile and restarts the VIP and
		// ringback queries.
		getUserData();
	}
	
	/**
	 * Has two branches on UserConstants.getUserInfo(). The logged-in branch fills the avatar, name
	 * and userType, then calls isVIP. The logged-out branch resets the avatar, name, VIP badge and
	 * ringback text, and points the login row at the login screen.
	 */
	private void getUserData() {
		if (UserConstants.getUserInfo() != null) {
			login.setVisibility(View.VISIBLE);
			tvLogin.setText("编辑");
			// The login row's listener is replaced on each call, so its target always matches the
			// current login state.
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(UserManagerActivity.this, UserInfoActivity.class));
				}
			});
			// Must run before isVIP below, because isVIP and queryRingtone both switch on
			// userType.
			userType = ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile());
			if (!ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getHeadImg())) {
				// A changed URL is loaded and remembered. An empty URL falls back to the default
				// head drawable and leaves lastHeadImg as it was.
				if (!UserConstants.getUserInfo().getHeadImg().equals(lastHeadImg)) {
					manager.displayImage(userHeadImg, UserConstants.getUserInfo().getHeadImg(), R.drawable.default_user_head, R.drawable.default_user_head);
					lastHeadImg = UserConstants.getUserInfo().getHeadImg();
				}
			} else {
				userHeadImg.setImageResource(R.drawable.default_user_head);
			}
			if (ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getNickname())) {
				if (ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getMobile())) {
					userId.setText("未识别的用户");
				} else {
					// Masks the middle four digits. For example, 12345678901 becomes "123" +
					// "****" + "8901". This needs a mobile string of at least 11 characters,
					// because substring(7, 11) throws on a shorter one.
					userId.setText(UserConstants.getUserInfo().getMobile().substring(0, 3) + "****" + UserConstants.getUserInfo().getMobile().substring(7, 11));
				}
			} else {
				userId.setText(UserConstants.getUserInfo().getNickname());
			}
			// Starts the asynchronous chain; the VIP badge and ringback text are updated later by
			// MyHandler and the query Runnables.
			isVIP();
		} else {
			login.setVisibility(View.VISIBLE);
			if ("0000000009".equals("00000000100")) {
				tvLogin.setText("一键登录");
			} else {
				tvLogin.setText("点击登录");
			}
			login.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(UserManagerActivity.this, LoginActivity.class), 147);
				}
			});
			userHeadImg.setImageResource(R.drawable.default_user_head);
			userId.setText("未登录");
			vip.setVisibility(View.GONE);
			tvMyRing.setText("登录后可查看");
		}
	}
	
	/**
	 * Does nothing when logged out or when userType matches no case. Type 1 ends here without
	 * reaching MyHandler, so no ringback query follows.
	 */
	private void isVIP() {
		if (UserConstants.getUserInfo() != null) {
			switch (userType) {
				case 0:
					isCMVIP();
					break;
				case 2:
					isCTVIP();
					break;
				case 1:
					tvMyRing.setText("联通用户暂不支持彩铃查询");
					changeRingtone.setVisibility(View.INVISIBLE);
					break;
			}
		}
	}
	
	/**
	 * @discription 判断是否为vip并且是否开通彩铃功能
	 */
	private void isCMVIP() {
		// The SDK calls block, so they run on a new thread, and results go back to the UI thread
		// only through handler messages.
		new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				CrbtOpenCheckRsp pkg = RingbackManagerInterface.crbtOpenCheck(UserManagerActivity.this, UserConstants.getUserInfo().getMobile());
				LogUtil.error("isCMVIP pkg onSuccess=" + pkg);
				if (pkg != null) {
					// Only resCode "000000" counts as ringback being enabled; any other code sends
					// 100091 and skips the monthly-subscription query.
					if ("000000".equals(pkg.getResCode())) {
						// A second blocking call on the same thread, made only after the enabled
						// check passes. A null result from either call sends 100042.
						QueryResult vip = CPManagerInterface.queryCPMonth(UserManagerActivity.this, "YOUR_CP_SERVICE_ID");
						LogUtil.error("isCMVIP onSuccess2=" + vip);
						if (vip != null) {
							if ("000000".equals(vip.getResCode())) {// vip
								handler.sendEmptyMessage(100040);
							} else {// not vip
								handler.sendEmptyMessage(100041);
							}
						} else {
							handler.sendEmptyMessage(100042);
						}
					} else {// 未开通彩铃功能
						handler.sendEmptyMessage(100091);
					}
				} else {
					handler.sendEmptyMessage(100042);
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
			
		}.start();
	}
	
	private void isCTVIP() {
		// Sends the user's token as a "token" header with an empty body; the response is decoded
		// in onSuccess.
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		LogUtil.info("headers count=" + headers.length);
		// This callback and ringMyCT's never touch views directly; they report through handler, so
		// the UI work runs on the main thread.
		finalHttp.post("https://api.ringapp.example/service/ring/isVIP2", headers, new AjaxParams(), null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("isCTVIP onSuccess=" + t);
				String code, message;
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					handler.sendEmptyMessage(100042);
					return;
				}
				// The "message" field is itself JSON text and is parsed a second time. For
				// example, code "S001" with message {"vip":"0000","pkg":"0000"} sends 100040. A
				// pkg of "0000" with any other vip sends 100041.
				if ("S001".equals(code)) {
					String vip, pkg;
					try {
						JSONObject jsonObject = new JSONObject(message);
						vip = jsonObject.getString("vip");
						pkg = jsonObject.getString("pkg");
					} catch (JSONException e) {
						handler.sendEmptyMessage(100042);
						return;
					}
					// Any pkg other than "0000" sends 100091 whatever vip says. A code other than
					// "S001", or a parse error at either level, sends 100042.
					if ("0000".equals(pkg)) {
						if ("0000".equals(vip)) {// 是vip
							handler.sendEmptyMessage(100040);
						} else {// 不是vip
							handler.sendEmptyMessage(100041);
						}
					} else {// 未开通彩铃功能
						handler.sendEmptyMessage(100091);
					}
				} else {
					handler.sendEmptyMessage(100042);
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("isCTVIP onFailure=" + strMsg + " (" + errorNo + ")");
				handler.sendEmptyMessage(100042);
			}
		});
	}
	
	/**
	 * Static, with only a weak reference to the activity, so queued messages do not keep a
	 * finished activity alive. Messages that arrive after it is collected are dropped.
	 */
	static class MyHandler extends Handler {
		
		private WeakReference<UserManagerActivity>	reference;
		
		public MyHandler(UserManagerActivity activity) {
			reference = new WeakReference<UserManagerActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final UserManagerActivity activity = reference.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 100040:
					// The VIP case stores the flag, hides the refresh view and moves on to the
					// ringback query.
					activity.isVip = true;
					activity.vip.setVisibility(View.VISIBLE);
					activity.refresh.setVisibility(View.GONE);
					activity.preferences.edit().putBoolean("isVIP", true).commit();
					activity.queryRingtone();
					break;
				case 100041:
					// Sets the refresh label to "开通VIP" without showing it; ringMyCT later makes
					// it visible when the user has a ringback tone but is not VIP.
					activity.isVip = false;
					activity.vip.setVisibility(View.GONE);
					activity.refresh.setText("开通VIP");
					activity.preferences.edit().putBoolean("isVIP", false).commit();
					activity.queryRingtone();
					break;
				case 100042:// 不知道是否为vip，因此按不是vip处理
					// Unlike 100041, this leaves isVip and the refresh label unchanged, and only
					// the stored flag and the badge are reset.
					activity.vip.setVisibility(View.GONE);
					activity.preferences.edit().putBoolean("isVIP", false).commit();
					activity.queryRingtone();
					break;
				// The one VIP result that does not go on to queryRingtone. It shows the "开通"
				// button, which opens the enable dialog.
				case 100091:
					activity.vip.setVisibility(View.GONE);
					activity.tvMyRing.setText("您尚未开通彩铃功能");
					activity.tvChangeRingtone.setText("开通");
					activity.changeRingtone.setVisibility(View.VISIBLE);
					activity.refresh.setVisibility(View.GONE);
					activity.preferences.edit().putBoolean("isVIP", false).commit();
					break;
				// Not sent by the code in this class. It shows the "设置" state and then reruns the
				// VIP check, which leads to a fresh ringback query.
				case 100080:
					activity.tvMyRing.setText("尚未设置彩铃");
					activity.tvChangeRingtone.setText("设置");
					activity.changeRingtone.setVisibility(View.VISIBLE);
					activity.isVIP();
					break;
				// Carries an image URL in msg.obj and loads it into the avatar without updating
				// lastHeadImg.
				case 100200:
					if (msg.obj.toString() != null) {
						activity.manager.displayImage(activity.userHeadImg, msg.obj.toString(), R.drawable.default_user_head, R.drawable.default_user_head);
					}
					break;
			}
		}
	}
	
	/** 查询彩铃 */
	private void queryRingtone() {
		// Entered only from MyHandler after a VIP result. Types other than 0 and 2 do nothing.
		if (UserConstants.getUserInfo() != null) {
			switch (userType) {
				case 0:
					ringMyCM();
					break;
				case 2:
					ringMyCT();
					break;
			}
		}
	}
	
	/** 获得移动彩铃 */
	private void ringMyCM() {
		// Blocking SDK call on its own thread; each outcome posts one Runnable to the UI thread
		// through handler.
		new Thread() {
			
			@Override
			public void run() {
				Looper.prepare();
				CrbtListRsp crbtList = RingbackManagerInterface.getDefaultCrbt(UserManagerActivity.this, UserConstants.getUserInfo().getMobile());
				if (crbtList != null) {
					final List<ToneInfo> list = crbtList.getToneInfos();
					if (list != null) {
						if (list.size() > 0) {
							// Only the first tone in the list is shown. A null or empty tone name
							// is shown as "未知彩铃".
							final ToneInfo info = list.get(0);
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									tvMyRing.setText(ToolsUtil.isStringNullOrEmpty(info.getToneName()) ? "未知彩铃" : info.getToneName());
									refresh.setVisibility(View.GONE);
								}
							});
						} else {
							// An empty list means no ringback tone is set, so the "设置" entry is
							// offered instead of a retry.
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									tvMyRing.setText("尚未设置彩铃");
									refresh.setVisibility(View.GONE);
									tvChangeRingtone.setText("设置");
									changeRingtone.setVisibility(View.VISIBLE);
								}
							});
						}
					} else {
						// A null list or a null response both give the error state, where the
						// refresh view reads "重新获取" and retries the whole chain.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								tvMyRing.setText("获取出错");
								changeRingtone.setVisibility(View.INVISIBLE);
								refresh.setVisibility(View.VISIBLE);
								refresh.setText("重新获取");
							}
						});
					}
				} else {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							tvMyRing.setText("获取出错");
							changeRingtone.setVisibility(View.INVISIBLE);
							refresh.setVisibility(View.VISIBLE);
							refresh.setText("重新获取");
						}
					});
				}
				Looper.myLooper().quit();
				Looper.loop();
			}
			
		}.start();
	}
	
	/** 获得电信彩铃 */
	private void ringMyCT() {
		// Posts the token plus an "imsi" header taken from PhoneUtil for the user's mobile. The
		// response maps to three states: error with retry, not set, or the tone's name.
		List<Header> listHeader = new ArrayList<Header>();
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		listHeader.add(new BasicHeader("imsi", String.valueOf(util.getIMSI(UserConstants.getUserInfo().getMobile()))));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		LogUtil.info("headers count=" + headers.length);
		finalHttp.post("https://api.ringapp.example/service/ring/my", headers, new AjaxParams(), null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("ringMyCT onSuccess=" + t);
				String code, message;
				try {
					JSONObject jsonObject = new JSONObject(t);
					code = jsonObject.getString("code");
					message = jsonObject.getString("message");
				} catch (JSONException e) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							tvMyRing.setText("获取出错");
							changeRingtone.setVisibility(View.INVISIBLE);
							refresh.setVisibility(View.VISIBLE);
							refresh.setText("重新获取");
						}
					});
					return;
				}
				// Only code "S001" is treated as a valid answer. Malformed outer JSON, any other
				// code and network failure all end in the same error state with the retry label.
				if ("S001".equals(code)) {
					MyRingtoneInfo ringtoneLogImpl = null;
					try {
						// A Gson parse failure is swallowed and leaves the value null, which is
						// then shown as "not set" rather than as an error.
						ringtoneLogImpl = gson.fromJson(message, MyRingtoneInfo.class);
					} catch (JsonSyntaxException e) {
					}
					// A null result, a null info field and an empty music name all lead to the
					// same "尚未设置彩铃" / "设置" state.
					if (ringtoneLogImpl == null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								tvMyRing.setText("尚未设置彩铃");
								refresh.setVisibility(View.GONE);
								tvChangeRingtone.setText("设置");
								changeRingtone.setVisibility(View.VISIBLE);
							}
						});
					} else if (ringtoneLogImpl.getInfo() == null) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								tvMyRing.setText("尚未设置彩铃");
								refresh.setVisibility(View.GONE);
								tvChangeRingtone.setText("设置");
								changeRingtone.setVisibility(View.VISIBLE);
							}
						});
					} else {
						if (ToolsUtil.isStringNullOrEmpty(ringtoneLogImpl.getInfo().getMusicName())) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									tvMyRing.setText("尚未设置彩铃");
									refresh.setVisibility(View.GONE);
									tvChangeRingtone.setText("设置");
									changeRingtone.setVisibility(View.VISIBLE);
								}
							});
						} else {
							final String name = ringtoneLogImpl.getInfo().getMusicName();
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									tvChangeRingtone.setText("更改");
									changeRingtone.setVisibility(View.VISIBLE);
									tvMyRing.setText(name);
									// A non-VIP user with a tone gets the refresh view shown with
									// whatever label it last had, normally "开通VIP" from message
									// 100041.
									if (!isVip)
										refresh.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				} else {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							tvMyRing.setText("获取出错");
							changeRingtone.setVisibility(View.INVISIBLE);
							refresh.setVisibility(View.VISIBLE);
							refresh.setText("重新获取");
						}
					});
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("ringMyCT onFailure=" + strMsg + " (" + errorNo + ")");
				// Network failure uses the same retry state as a bad response, so "重新获取" restarts
				// the VIP check and then this query.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						tvMyRing.setText("获取出错");
						changeRingtone.setVisibility(View.INVISIBLE);
						refresh.setVisibility(View.VISIBLE);
						refresh.setText("重新获取");
					}
				});
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Refreshed here because the flags can change while another screen is in front.
		if (UserConstants.hasNewFeedbackMessage)
			feedbackNewReply.setVisibility(View.VISIBLE);
		else
			feedbackNewReply.setVisibility(View.GONE);
		if (UserConstants.hasNewPushMessage)
			pushNewReply.setVisibility(View.VISIBLE);
		else
			pushNewReply.setVisibility(View.GONE);
		// The activity must be hosted inside TabLayoutActivity; with any other parent this cast
		// throws. The title is entry 4 of the tab strings array.
		TabLayoutActivity layoutActivity = (TabLayoutActivity) getParent();
		layoutActivity.setTopTitle(getResources().getStringArray(R.array.tab_strings)[4]);
		// Starts the full refresh chain on every resume: ringtones, then profile, VIP and
		// ringback.
		getCurrentRing();
	}
	
	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTrue = true;
		// Every back-key down is consumed and returns true, so the parent never handles it. The
		// first press shows a toast and starts a 2000 ms window.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			exitCount++;
			if (exitCount == 1) {
				LogUtil.error("1");
				ToolsUtil.makeToast(this, "再按一次退出乐铃声");
				exitTime = System.currentTimeMillis();
			} else if (exitCount == 2) {
				// For example, a second press 2500 ms after the first counts as a new first press:
				// it shows the toast again, restarts the timer and sets exitCount back to 1. A
				// press at 1500 ms broadcasts the app-exit intent instead.
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					LogUtil.error("2");
					ToolsUtil.makeToast(this, "再按一次退出乐铃声");
					exitTime = System.currentTimeMillis();
					exitCount = 1;
				} else {
					LogUtil.error("3");
					sendBroadcast(new Intent("com.talnevio.exitApplication"));
				}
			}
		} else {
			isTrue = super.onKeyDown(keyCode, event);
		}
		return isTrue;
	}
}
