/*
 * Runs a phone-number login inside a dialog. The user asks for an SMS code, then types it in or
 * has it filled in automatically. A login request follows, and on success the token it returns is
 * used to fetch profile details. loginOk then stores the user, remembers the number and notifies
 * the caller's handler before dismissing the dialog. A countdown timer, an SMS observer and
 * receiver, and the inner MyHandler all share the dialog's fields, and timer ticks and received
 * codes reach the views only as MyHandler messages.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.service.SmsObserver;
import com.talnevio.ring.service.SmsReceiver;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance drives one dialog; setTitle, if used, has to come before buildDialog because the
 * title is read only there.
 */
public class LoginDialog {
	
	private Context context;
	/**
	 * Caller's handler, may be null; it gets 100020 after a completed login and 100022 when the
	 * dialog closes while no login attempt is pending.
	 */
	private Handler mHandler;
	private EditText phone, etRandom;
	private TextView getRandom, login;
	/**
	 * Captured when a code is requested or the login button passes validation; submit and loginOk
	 * read them later from network callbacks, so they hold what was on screen at click time.
	 */
	private String phoneStr, randomStr;
	private PhoneUtil util;
	private FinalHttp finalHttp;
	private UserHelper helper;
	private String title;
	/**
	 * Seconds left in the code countdown; it starts at 180, drops by one per timer tick and goes
	 * back to 180 when it runs out or the phone number changes.
	 */
	private int second = 180;
	private Timer timer;
	private TimerTask task;
	/**
	 * True while a countdown is scheduled; checked before cancelling the timer on login and on
	 * dismiss.
	 */
	private boolean isTimerRunning = false;
	/**
	 * Set once a validated login starts and cleared by every failure path, so the dismiss listener
	 * can tell a finished or pending login from the user simply closing the dialog.
	 */
	private boolean isLoginClicked = false;
	/**
	 * Static handler holding the dialog weakly; messages arriving after the LoginDialog has been
	 * collected are dropped instead of keeping it alive.
	 */
	private MyHandler handler;
	private InputMethodManager imm;
	private Dialog dialog;
	private SmsObserver observer;
	private SmsReceiver receiver;
	private IntentFilter filter;
	
	/**
	 * The handler created here binds to the looper of the calling thread, so construction must
	 * happen on a thread that has one, normally the main thread, since the handler updates views.
	 */
	public LoginDialog(Context context, Handler mHandler) {
		this.context = context;
		this.mHandler = mHandler;
		handler = new MyHandler(LoginDialog.this);
		finalHttp = new FinalHttp();
		helper = new UserHelper(context);
		util = new PhoneUtil(context);
		// Observer and receiver get the same sender number, text and MyHandler; MyHandler fills
		// the code field on message 1000070.
		observer = new SmsObserver(context, BaseConstants.LOGIN_SMS_NUMBER, "迷上铃声", handler);
		receiver = new SmsReceiver(BaseConstants.LOGIN_SMS_NUMBER, "迷上铃声", handler);
		filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// A high priority lets this receiver be ordered ahead of lower-priority receivers of the
		// SMS broadcast.
		filter.setPriority(10000);
	}
	
	@SuppressLint("InflateParams")
	public void buildDialog() {
		MobclickAgent.onEvent(context, "request_login");
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
		phone = (EditText) view.findViewById(R.id.phone);
		// Any edit of the phone number ends the countdown: second returns to 180 and message
		// 100121 cancels the timer and re-enables the code button, so a code can be requested for
		// the new number at once.
		phone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				second = 180;
				handler.sendEmptyMessage(100121);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		etRandom = (EditText) view.findViewById(R.id.etRandom);
		getRandom = (TextView) view.findViewById(R.id.getRandom);
		login = (TextView) view.findViewById(R.id.ok);
		login.setText("登　录");
		
		getRandom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The pattern takes eleven digits with 1 first and 3 to 8 second, e.g. 13812345678
				// passes while 12812345678 or a ten-digit number is rejected.
				if (ToolsUtil.isStringNullOrEmpty(phone.getText().toString())) {
					ToolsUtil.makeToast(context, "手机号不能为空");
					phone.requestFocus();
				} else if (!phone.getText().toString().matches("^[1][3-8]\\d{9}$")) {
					ToolsUtil.makeToast(context, "请输入正确的手机号");
					phone.requestFocus();
				} else {
					getRandom();
				}
			}
		});
		
		// Checks run in order and stop at the first failure: empty phone, bad phone format, empty
		// code, missing IMSI where judgeMobileTelecom returns 0, then no network (getNetState of
		// -1).
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				phoneStr = phone.getEditableText().toString();
				randomStr = etRandom.getText().toString();
				if (ToolsUtil.isStringNullOrEmpty(phoneStr)) {
					ToolsUtil.makeToast(context, "手机号不能为空");
					phone.requestFocus();
				} else if (!phoneStr.matches("^[1][3-8]\\d{9}$")) {
					ToolsUtil.makeToast(context, "请输入正确的手机号");
					phone.requestFocus();
				} else if (ToolsUtil.isStringNullOrEmpty(randomStr)) {
					ToolsUtil.makeToast(context, "请输入验证码");
					etRandom.requestFocus();
				} else if (ToolsUtil.judgeMobileTelecom(phoneStr) == 0 && 
						ToolsUtil.isStringNullOrEmpty(util.getIMSI(phoneStr))) {
					ToolsUtil.makeToast(context, "无法获取手机设备号，请检查您手机上的安全软件权限设置");
				} else if (util.getNetState() == -1) {
					ToolsUtil.makeToast(context, "亲~ 网络好像不给力哦！请检查网络");
				} else {
					// From here the dialog cannot be cancelled and the button is inert until a
					// callback either dismisses it in loginOk or restores it on failure.
					isLoginClicked = true;
					dialog.setCancelable(false);
					login.setText("登录中...");
					login.setClickable(false);
					imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
					// A running countdown is stopped and the code button reset, since a code has
					// already been entered.
					if (isTimerRunning) {
						buildTimer(false);
						isTimerRunning = false;
						getRandom.setEnabled(true);
						getRandom.setTextColor(Color.parseColor("#ea413c"));
						getRandom.setText("获取验证码");
					}
					submit();
				}
			}
		});
		
		// Prefills the number saved by loginOk under userMobile in appInfo, with the cursor placed
		// at its end.
		String mobile = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("userMobile", null);
		if (!ToolsUtil.isStringNullOrEmpty(mobile)) {
			phone.setText(mobile);
			phone.setSelection(mobile.length());
		}
		
		// Used by the login click to hide the keyboard; assigned before the dialog is shown, so it
		// is set by the time a click can occur.
		imm = (InputMethodManager) etRandom.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// An empty or unset title falls back to the default text.
		dialog = new DialogUtil().buildSettingDialog(context, view, 
				ToolsUtil.isStringNullOrEmpty(title) ? "登录" : title, 
				true, true, false, 1, 0, false);
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				context.unregisterReceiver(receiver);
				context.getContentResolver().unregisterContentObserver(observer);
				if (isTimerRunning) {
					buildTimer(false);
				}
				// No 100022 is sent after a login that reached the network stage and has not
				// failed, because isLoginClicked is then still true.
				if (mHandler != null && !isLoginClicked) {
					LogUtil.info("message send");
					mHandler.sendEmptyMessage(100022);
				}
			}
		});
		// Registered just before show and unregistered on dismiss, so the SMS listeners are active
		// only while the dialog is displayed.
		context.registerReceiver(receiver, filter);
		context.getContentResolver().registerContentObserver(BaseConstants.SMS_INBOX, true, observer);
		dialog.show();
	}
	
	/**
	 * Requests a code for the current number, with the button disabled while waiting. SUCCESS and
	 * SENT both start the countdown, and SENT also shows a wait notice. Any other code, bad JSON
	 * or a failed request re-enables the button for a retry.
	 */
	private void getRandom() {
		phoneStr = phone.getEditableText().toString();
		getRandom.setText("请稍候...");
		getRandom.setEnabled(false);
		AjaxParams params = new AjaxParams();
		params.put("mobile", phoneStr);
		finalHttp.post("https://iface.ringapp.example/iface/sms", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("getRandon onSuccess=" + t);
				String code = "";
				// A response without a code field lands in the catch and counts as a failure.
				try {
					JSONObject obj = new JSONObject(t);
					code = obj.getString("code");
				} catch (JSONException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							getRandom.setText("重新获取");
							getRandom.setEnabled(true);
						}
					});
					ToolsUtil.makeToast(context, "验证码获取失败，请重试");
					return;
				}
				if ("SUCCESS".equals(code)) {
					etRandom.requestFocus();
					handler.post(new Runnable() {
						@Override
						public void run() {
							getRandom.setTextColor(Color.parseColor("#AAAAAA"));
						}
					});
					// Starts ticks at once and then once per second; isTimerRunning is set right
					// after so dismiss and login know to cancel it.
					buildTimer(true);
					isTimerRunning = true;
				} else if ("SENT".equals(code)) {
					etRandom.requestFocus();
					handler.post(new Runnable() {
						@Override
						public void run() {
							getRandom.setTextColor(Color.parseColor("#AAAAAA"));
						}
					});
					ToolsUtil.makeToast(context, "验证码已经发送出去了，请耐心等待一会儿");
					buildTimer(true);
					isTimerRunning = true;
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							getRandom.setText("重新获取");
							getRandom.setEnabled(true);
						}
					});
					ToolsUtil.makeToast(context, "验证码获取失败，请重试");
				}
			}
			@Override
			public void onFailure(String s, int errorNo, final String strMsg) {
				LogUtil.error("getRandon onFailure" + strMsg);
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToolsUtil.makeToast(context, "验证码获取失败，请重试");
						getRandom.setText("重新获取");
						getRandom.setEnabled(true);
					}
				});
			}
		});
	}
	
	/**
	 * Sends number, code, device id, a fixed channel and the IMSI to the login endpoint. SUCCESS
	 * leads on to getUserInfoAll, and S004 shows a wrong-code notice. Every other outcome,
	 * including unparsable JSON, clears the stored user and restores the button so the user can
	 * retry.
	 */
	private void submit() {
		AjaxParams params = new AjaxParams();
		params.put("mobile", phoneStr);
		params.put("random", randomStr);
		params.put("device", util.getDeviceId());
		params.put("channel", "0000000009");
		params.put("imsi", util.getIMSI(phoneStr));
		LogUtil.info("mobile=" + phoneStr + ", device=" + util.getDeviceId() + 
				", channel=0000000009, imsi=" + util.getIMSI(phoneStr));
		finalHttp.post("https://iface.ringapp.example/iface/user/login", params, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("submit onSuccess");
				String code = "", message = "";
				try {
					JSONObject obj = new JSONObject(t);
					code = obj.getString("code");
					message = obj.getString("message");
				} catch (JSONException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UserConstants.setUserInfo(null);
							dialog.setCancelable(true);
							login.setText("登　录");
							login.setClickable(true);
							isLoginClicked = false;
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					});
					return;
				}
				// On SUCCESS the message field is itself a JSON string whose token field is read;
				// failing to parse it is handled like any other failure.
				if ("SUCCESS".equals(code)) {
					String token = "";
					try {
						JSONObject obj = new JSONObject(message);
						token = obj.getString("token");
					} catch (Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UserConstants.setUserInfo(null);
								dialog.setCancelable(true);
								login.setText("登　录");
								login.setClickable(true);
								isLoginClicked = false;
								ToolsUtil.makeToast(context, "登录失败，请稍后重试");
							}
						});
						return;
					}
					getUserInfoAll(token);
				} else if ("S004".equals(code)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UserConstants.setUserInfo(null);
							dialog.setCancelable(true);
							login.setText("登　录");
							login.setClickable(true);
							isLoginClicked = false;
							ToolsUtil.makeToast(context, "验证码错误");
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UserConstants.setUserInfo(null);
							dialog.setCancelable(true);
							login.setText("登　录");
							login.setClickable(true);
							isLoginClicked = false;
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					});
				}
			}
			@Override
			public void onFailure(String s, final int errorNo, final String strMsg) {
				LogUtil.error("submit onFailure=" + strMsg + " (" + errorNo + ")");
				handler.post(new Runnable() {
					@Override
					public void run() {
						UserConstants.setUserInfo(null);
						dialog.setCancelable(true);
						login.setText("登　录");
						login.setClickable(true);
						isLoginClicked = false;
						// An errorNo of 0 is reported as a network problem, any other value as a
						// general failure.
						if (errorNo == 0) {
							ToolsUtil.makeToast(context, "网络好像不太给力哦");
						} else {
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					}
				});
			}
		});
	}
	
	/**
	 * The token goes in a token header, not in the parameters. SUCCESS with headImg and nickname
	 * in the nested message JSON hands off to loginOk; anything else resets the dialog the same
	 * way submit's failures do.
	 */
	private void getUserInfoAll(final String token) {
		List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", token));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
		finalHttp.get("https://iface.ringapp.example/iface/token/user/info/all", headers, new AjaxParams(), new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String t) {
				LogUtil.error("getUserInfoAll onSuccess=" + t);
				String code = "", message = "";
				try {
					JSONObject obj = new JSONObject(t);
					code = obj.getString("code");
					message = obj.getString("message");
				} catch (JSONException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UserConstants.setUserInfo(null);
							dialog.setCancelable(true);
							login.setText("登　录");
							login.setClickable(true);
							isLoginClicked = false;
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					});
					return;
				}
				if ("SUCCESS".equals(code)) {
					String headImg = "", nickname = "";
					try {
						JSONObject obj = new JSONObject(message);
						headImg = obj.getString("headImg");
						nickname = obj.getString("nickname");
					} catch (JSONException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UserConstants.setUserInfo(null);
								dialog.setCancelable(true);
								login.setText("登　录");
								login.setClickable(true);
								isLoginClicked = false;
								ToolsUtil.makeToast(context, "登录失败，请稍后重试");
							}
						});
						return;
					}
					
					loginOk(token, headImg, nickname);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							UserConstants.setUserInfo(null);
							dialog.setCancelable(true);
							login.setText("登　录");
							login.setClickable(true);
							isLoginClicked = false;
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					});
				}
			}
			@Override
			public void onFailure(String targetUrl, final int errorNo, final String strMsg) {
				LogUtil.error("getUserInfoAll onFailure=" + strMsg + " (" + errorNo + ")");
				handler.post(new Runnable() {
					@Override
					public void run() {
						UserConstants.setUserInfo(null);
						dialog.setCancelable(true);
						login.setText("登　录");
						login.setClickable(true);
						isLoginClicked = false;
						if (errorNo == 0) {
							ToolsUtil.makeToast(context, "网络好像不太给力哦");
						} else {
							ToolsUtil.makeToast(context, "登录失败，请稍后重试");
						}
					}
				});
			}
		});
	}
	
	/**
	 * Runs after both requests succeed. Stores the user in UserConstants and the local database,
	 * saves the number for the next prefill and starts the push service in this package. It then
	 * tells the caller with 100020 and dismisses; since isLoginClicked stays true, the dismiss
	 * listener sends no 100022.
	 */
	private void loginOk(String token, String imgUrl, String nickname) {
		MobclickAgent.onEvent(context, "login_success");
		UserInfo userInfo = new UserInfo();
		userInfo.setToken(token);
		userInfo.setMobile(phoneStr);
		// An empty value or the literal text "null" becomes a real null.
		userInfo.setHeadImg(ToolsUtil.isStringNullOrEmpty(imgUrl) || "null".equals(imgUrl) 
				? null : imgUrl);
		userInfo.setNickname(nickname);
		UserConstants.setUserInfo(userInfo);
		TalneVioStatistics.onEvent("登陆", "非用户页登录");
		// Inserts when no stored user exists, otherwise updates the existing record.
		UserInfo userInfoTemp = helper.queryUserInfo();
		if (userInfoTemp == null) {
			helper.insertRelation(userInfo);
		} else {
			helper.update(userInfo);
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences("appInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("userMobile", phoneStr);
		editor.commit();
		Intent pushService = new Intent("com.talnevio.pushService");
		pushService.setPackage(context.getPackageName());
		context.startService(pushService);
		if (mHandler != null) 
			mHandler.sendEmptyMessage(100020);
		ToolsUtil.makeToast(context, "登录成功");
		dialog.dismiss();
	}
	
	/**
	 * true schedules a new countdown and false cancels and clears whatever is scheduled; the false
	 * branch tolerates null fields, so it can be called when nothing runs.
	 */
	private void buildTimer(boolean opt) {
		if (opt) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// Sends the value before decrementing, so the first tick shows 180 (3:00) and
					// the last shows 1 (0:01).
					handler.sendMessage(handler.obtainMessage(100120, second, 0));
					second--;
					// At zero the counter is reset for the next request, and 100121 cancels this
					// timer and restores the button.
					if (second <= 0) {
						handler.post(new Runnable() {			
							@Override
							public void run() {
								getRandom.setTextColor(Color.parseColor("#0094DA"));
							}
						});
						second = 180;
						handler.sendEmptyMessage(100121);
					}
				}
			};
			timer.schedule(task, 0, 1000);
		} else {
			if (timer != null) {
				timer.cancel();
			}
			if (task != null) {
				task.cancel();
			}
			timer = null;
			task = null;
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Runs on the looper it was built on, so every view change in these cases happens on that
	 * thread.
	 */
	static class MyHandler extends Handler {
		private WeakReference<LoginDialog> reference;
		public MyHandler(LoginDialog dialog) {
			reference = new WeakReference<LoginDialog>(dialog);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final LoginDialog dialog = reference.get();
			if (dialog == null) {
				return;
			}
			switch (msg.what) {
			case 100120:
				// arg1 is split into minutes and zero-padded seconds, e.g. 125 becomes 2:05 and 60
				// becomes 1:00.
				dialog.getRandom.setText("已下发 " + 
						msg.arg1 / 60 + ":" + String.format("%02d", msg.arg1 % 60));
				dialog.getRandom.setEnabled(false);
				break;
			case 100121:
				dialog.buildTimer(false);
				dialog.isTimerRunning = false;
				dialog.getRandom.setEnabled(true);
				dialog.getRandom.setTextColor(Color.parseColor("#FF4742"));
				dialog.getRandom.setText("获取验证码");
				break;
			case 1000070:
				// verification code read from an incoming SMS
				String result = String.valueOf(msg.obj);
				dialog.etRandom.setText(result);
				dialog.etRandom.setSelection(dialog.etRandom.length());
				// Pressing login programmatically runs the full validation, so a received SMS code
				// triggers the login without a tap.
				dialog.login.performClick();
				break;
			}
		}
	}
}
