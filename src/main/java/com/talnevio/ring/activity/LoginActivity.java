/*
 * Runs a phone-number login screen. The user asks for an SMS verification code, a 180-second
 * countdown blocks repeat requests, and the code (typed, or filled in through the handler) is
 * posted with the number to the login endpoint. A successful login yields a token, which is sent
 * as a header to fetch the profile. loginOk then stores the user in UserConstants, the database
 * and shared preferences, and finishes with RESULT_OK. MyHandler carries countdown ticks,
 * countdown resets and SMS-filled codes onto the UI thread, and the network callbacks post most of
 * their UI changes through it. A title bar also mirrors the shared audio player's state and its
 * broadcasts.
 */
package com.talnevio.ring.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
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

public class LoginActivity extends ParentActivity {
    private TextView titleText, getRandom, login, titleName, titleAuthor;
    private EditText phone, etRandom;
    private FinalHttp finalHttp;
    private String phoneStr, randomStr;
    private UserHelper helper;
    /**
     * Seconds left in the code-request countdown. It is set back to 180 whenever the countdown
     * expires or the phone field changes, so the next request always starts from 3:00.
     */
    private int second = 180;
    /**
     * True from a successful code request until the countdown is stopped. The login click and
     * onDestroy check it before cancelling the timer.
     */
    private boolean isTimerRunning = false;
    /**
     * Timer and task exist only while a countdown runs. buildTimer(true) creates them, and
     * buildTimer(false) cancels them and sets both to null.
     */
    private Timer timer;
    private TimerTask task;
    private MyHandler handler;
    /**
     * Assigned near the end of onCreate, after the listeners that use it are installed. This is
     * safe only because it is read on a click, not during setup.
     */
    private InputMethodManager imm;
    private PhoneUtil util;
    private RelativeLayout titlePlayerParent;
    private PlayButton titleButtonPlay;

    /**
     * Receiver for the player broadcasts that drive the title bar. The filter field holds the SMS
     * filter; the player filter is a local variable that shadows it.
     */
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * 短信内容观察者
     */
    private SmsObserver smsObserver;
    /**
     * 短信广播接收者
     */
    private SmsReceiver smsReceiver;

    /**
     * Builds the UI, restores the player bar, creates the helpers, registers the SMS receiver, SMS
     * content observer and player receiver, and prefills the last saved mobile number. Every
     * registration here has a matching unregister in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initObj(this);
        MobclickAgent.onEvent(this, "request_login_of_login_activity");

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("登录");

        ((TextView) findViewById(R.id.titleText2)).setText("登录");
        ((TextView) findViewById(R.id.tvBack)).setText("用户");
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenManager.popActivity(LoginActivity.this);
            }
        });

        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);

        titleButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(LoginActivity.this, "use_global_playing_button");
                TalneVioStatistics.onEvent("暂停");
                Intent intent = new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants.getPlayer(LoginActivity.this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(LoginActivity.this).destroyPlaying();
            }
        });

        // The player bar is shown only when the shared player is neither stopped nor in error.
        // Otherwise the plain title stays visible.
        if (UserConstants.getPlayer(LoginActivity.this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(LoginActivity.this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            String nameStr = UserConstants.getPlayer(LoginActivity.this).getMusicName();
            // Empty or null metadata falls back to fixed labels ("unknown song", "anonymous")
            // rather than showing a blank bar.
            titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
            String authorStr = UserConstants.getPlayer(LoginActivity.this).getAuthor();
            titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
            titleButtonPlay.reset();
            // PLAYING moves the button through start and then prepared to reach its playing look.
            // BUFFERING only calls start. Any other state leaves the button in its reset look.
            switch (UserConstants.getPlayer(LoginActivity.this).getPlayState()) {
                case AudioTrackPlayer.PLAYSTATE_PLAYING:
                    titleButtonPlay.start();
                    titleButtonPlay.prepared();
                    break;
                case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                    titleButtonPlay.start();
                    break;
            }
        }

        handler = new MyHandler(this);
        finalHttp = new FinalHttp();
        helper = new UserHelper(this);
        util = new PhoneUtil(this);
        // The observer and the receiver get the same sender number, keyword and handler, so a code
        // arriving by either path reaches MyHandler.
        smsObserver = new SmsObserver(this, BaseConstants.LOGIN_SMS_NUMBER, "迷上铃声", handler);
        smsReceiver = new SmsReceiver(BaseConstants.LOGIN_SMS_NUMBER, "迷上铃声", handler);
        filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        // A high priority orders this receiver ahead of lower-priority receivers of the SMS
        // broadcast.
        filter.setPriority(10000);

        phone = (EditText) findViewById(R.id.phone);
        // Any edit to the number cancels a running countdown through message 100121, so a code can
        // be requested again at once for the new number.
        phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // second is reset here as well as in the 100121 handling, so a new countdown
                // restarts at 180 even if the reset message is still queued.
                second = 180;
                handler.sendEmptyMessage(100121);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etRandom = (EditText) findViewById(R.id.etRandom);
        getRandom = (TextView) findViewById(R.id.getRandom);
        login = (TextView) findViewById(R.id.ok);

        // Validates the number before requesting a code. Empty input and input not matching the
        // pattern each show their own toast and refocus the field.
        getRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ToolsUtil.isStringNullOrEmpty(phone.getText().toString())) {
                    ToolsUtil.makeToast(LoginActivity.this, "手机号不能为空");
                    phone.requestFocus();
                } else if (!phone.getText().toString()
                        .matches("^[1][3-8]\\d{9}$")) {
                    ToolsUtil.makeToast(LoginActivity.this, "请输入正确的手机号");
                    phone.requestFocus();
                } else {
                    getRandom();
                }
            }
        });

        // Checks run in order, and the first one that fails returns with a toast: number empty,
        // number format, code empty, IMSI readable when judgeMobileTelecom returns 0, and network
        // state not -1. Only after all of them pass is the button disabled and submit called.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneStr = phone.getEditableText().toString();
                randomStr = etRandom.getText().toString();
                if (ToolsUtil.isStringNullOrEmpty(phoneStr)) {
                    ToolsUtil.makeToast(LoginActivity.this, "手机号不能为空");
                    phone.requestFocus();
                    return;
                }
                if (!phoneStr.matches("^[1][3-8]\\d{9}$")) {
                    ToolsUtil.makeToast(LoginActivity.this, "请输入正确的手机号");
                    phone.requestFocus();
                    return;
                }
                if (ToolsUtil.isStringNullOrEmpty(randomStr)) {
                    ToolsUtil.makeToast(LoginActivity.this, "请输入验证码");
                    etRandom.requestFocus();
                    return;
                }
                if (ToolsUtil.judgeMobileTelecom(phoneStr) == 0) {
                    if (ToolsUtil.isStringNullOrEmpty(util
                            .getIMSI(phoneStr))) {
                        ToolsUtil
                                .makeToast(
                                        LoginActivity.this,
                                        "无法获取手机IMSI号，请检查您手机上的安全软件权限设置");
                        return;
                    }
                }
                if (util.getNetState() == -1) {
                    ToolsUtil.makeToast(LoginActivity.this, "亲~ 网络好像不给力哦！请检查网络");
                    return;
                }

                login.setText("登录中...");
                login.setClickable(false);
                imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
                // Stops the countdown and re-enables the request button, so a failed login leaves
                // the user free to ask for a new code.
                if (isTimerRunning) {
                    buildTimer(false);
                    isTimerRunning = false;
                    getRandom.setEnabled(true);
                    getRandom.setTextColor(Color.parseColor("#ea413c"));
                    getRandom.setText("获取验证码");
                }
                submit();
            }
        });

        // Prefilling with setText fires the TextWatcher, which sends 100121. buildTimer(false)
        // tolerates a null timer and task, so this reset is harmless before any countdown exists.
        String mobile = getSharedPreferences("appInfo", Context.MODE_PRIVATE).getString("userMobile", null);
        if (!ToolsUtil.isStringNullOrEmpty(mobile)) {
            // Placing the cursor after the prefilled text lets the user keep typing or correct the
            // end of the number.
            phone.setText(mobile);
            phone.setSelection(mobile.length());
        }
        imm = (InputMethodManager) etRandom.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        registerReceiver(smsReceiver, filter);
        getContentResolver().registerContentObserver(BaseConstants.SMS_INBOX, true, smsObserver);

        receiver = new BroadcastReceiver() {

            // Mirrors playback in the title bar. Buffering shows the bar with name and author and
            // starts the button, playing marks it prepared, progress updates the ring, and stop
            // hides the bar and shows the plain title again.
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if ("com.talnevio.startBuffering".equals(intent.getAction())) {
                    titleText.setVisibility(View.GONE);
                    titlePlayerParent.setVisibility(View.VISIBLE);
                    String nameStr = intent.getStringExtra("titleName");
                    titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
                    String authorStr = intent.getStringExtra("titleAuthor");
                    titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
                    titleButtonPlay.reset();
                    titleButtonPlay.start();
                } else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
                    titleButtonPlay.prepared();
                } else if ("com.talnevio.updateProgress".equals(intent.getAction())) {
                    int progress = intent.getIntExtra("progress", -1);
                    // Progress is applied only when it lies within 0..100. A missing extra
                    // defaults to -1 and is ignored.
                    if (progress >= 0 && progress <= 100) {
                        titleButtonPlay.cusview.setProgress(progress);
                    }
                } else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                } else if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
                    intent.getIntExtra("playingActivity", -1);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        filter.addAction("com.talnevio.globalStopPlaying");
        registerReceiver(receiver, filter);
    }

    /**
     * A static class holding a WeakReference keeps queued messages and posted runnables from
     * keeping a destroyed activity alive. Each message is dropped once the activity has been
     * collected.
     */
    static class MyHandler extends Handler {
        private WeakReference<LoginActivity> reference;

        public MyHandler(LoginActivity activity) {
            reference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Countdown tick. arg1 carries the seconds left, shown as minutes:seconds; for
                // example, 180 gives "3:00" and 65 gives "1:05". The button stays disabled while
                // ticks arrive.
                case 100120:
                    activity.getRandom.setText("已下发 " + (msg.arg1 / 60) + ":"
                            + String.format("%02d", msg.arg1 % 60));
                    activity.getRandom.setEnabled(false);
                    break;
                // Countdown reset. It cancels the timer, clears isTimerRunning and re-enables the
                // request button. It is sent both when the countdown ends and when the phone text
                // changes.
                case 100121:
                    activity.buildTimer(false);
                    activity.isTimerRunning = false;
                    activity.getRandom.setEnabled(true);
                    activity.getRandom.setTextColor(Color.parseColor("#FF4742"));
                    activity.getRandom.setText("获取验证码");
                    break;
                // obj is taken as the code text. It is placed in the code field with the cursor at
                // the end, and the login click is simulated, so login runs through all its usual
                // checks.
                case 1000070:
                    String random = String.valueOf(msg.obj);
                    activity.etRandom.setText(random);
                    activity.etRandom.setSelection(activity.etRandom.length());
                    activity.login.performClick();
                    break;
            }
        }
    }

    /**
     * Posts the number to the SMS endpoint and disables the button until a response arrives.
     * SUCCESS and SENT both start the countdown, with SENT also telling the user a code is already
     * on its way. Any other code, unparseable JSON or a request failure re-enables the button as
     * "重新获取".
     */
    private void getRandom() {
        phoneStr = phone.getEditableText().toString();
        getRandom.setText("请稍候...");
        getRandom.setEnabled(false);
        AjaxParams params = new AjaxParams();
        params.put("mobile", phoneStr);
        finalHttp.post("https://iface.ringtone.example/iface/sms", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("getRandom onSuccess=" + t);
                JSONObject json = null;
                String code = null;
                try {
                    json = new JSONObject(t);
                    // A missing code field throws JSONException here and takes the same retry path
                    // as a malformed body.
                    code = json.getString("code");
                } catch (JSONException e) {
                    ToolsUtil.makeToast(LoginActivity.this, "验证码获取失败，请重试");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoginActivity.this.getRandom.setText("重新获取");
                            LoginActivity.this.getRandom.setEnabled(true);
                        }
                    });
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
                    // The timer starts at once. Its first tick shows 3:00 and replaces the
                    // "请稍候..." text.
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
                    ToolsUtil.makeToast(LoginActivity.this, "验证码已经发送出去了，请耐心等待一会儿");
                    buildTimer(true);
                    isTimerRunning = true;
                } else {
                    ToolsUtil.makeToast(LoginActivity.this, "验证码获取失败，请重试");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getRandom.setText("重新获取");
                            getRandom.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("getRandom onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToolsUtil.makeToast(LoginActivity.this, "验证码获取失败，请重试");
                        getRandom.setText("重新获取");
                        getRandom.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * Sends number, code, device id, a fixed channel value and the local IMSI to the login
     * endpoint. On SUCCESS, the token inside message is passed to getUserInfoAll. S004 means a
     * wrong code. Every other outcome clears UserInfo and re-enables the login button with a
     * generic failure toast.
     */
    private void submit() {
        AjaxParams params = new AjaxParams();
        params.put("mobile", phoneStr);
        params.put("random", randomStr);
        params.put("device", util.getDeviceId());
        params.put("channel", "0000000009");
        params.put("imsi", util.getLocalIMSI());
        LogUtil.info("mobile=" + phoneStr + ", device="
                + util.getDeviceId() + ", channel=0000000009, imsi=" + util.getLocalIMSI());
        finalHttp.post("https://iface.ringtone.example/iface/user/login", params, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                // the response carries the login token, so its body is not logged
                LogUtil.error("submit onSuccess");
                JSONObject json = null;
                String code = null;
                String message = null;
                try {
                    json = new JSONObject(t);
                    code = json.getString("code");
                    message = json.getString("message");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UserConstants.setUserInfo(null);
                            login.setText("登　录");
                            login.setClickable(true);
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    });
                    return;
                }
                if ("SUCCESS".equals(code)) {
                    String token = null;
                    try {
                        // message holds a nested JSON document that is parsed a second time to
                        // extract the token. A missing token counts as a failed login.
                        json = new JSONObject(message);
                        token = json.getString("token");
                    } catch (JSONException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UserConstants.setUserInfo(null);
                                login.setText("登　录");
                                login.setClickable(true);
                                ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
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
                            login.setText("登　录");
                            login.setClickable(true);
                            ToolsUtil.makeToast(LoginActivity.this, "验证码错误");
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UserConstants.setUserInfo(null);
                            login.setText("登　录");
                            login.setClickable(true);
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, final int errorNo, String strMsg) {
                LogUtil.error("submit onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserConstants.setUserInfo(null);
                        login.setText("登　录");
                        login.setClickable(true);
                        // An errorNo of 0 is reported as a network problem; any other value gets
                        // the generic failure message.
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(LoginActivity.this, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the profile using the token as a request header. Only when both parses succeed and
     * the code is SUCCESS does control reach loginOk. Every failure clears UserInfo and restores
     * the login button, just like submit.
     */
    private void getUserInfoAll(final String token) {
        List<Header> listHeader = new ArrayList<Header>();
        Header header = new BasicHeader("token", token);
        listHeader.add(header);
        // The single-header list is copied into an array because the get call takes a Header
        // array.
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        finalHttp.get("https://iface.ringtone.example/iface/token/user/info/all", headers, new AjaxParams(),
                new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("getUserInfoAll onSuccess=" + t);
                JSONObject json = null;
                String code = null;
                String message = null;
                try {
                    json = new JSONObject(t);
                    code = json.getString("code");
                    message = json.getString("message");
                } catch (JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UserConstants.setUserInfo(null);
                            login.setText("登　录");
                            login.setClickable(true);
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    });
                    return;
                }
                if ("SUCCESS".equals(code)) {
                    String headImg = null;
                    String nickname = null;
                    try {
                        json = new JSONObject(message);
                        headImg = json.getString("headImg");
                        nickname = json.getString("nickname");
                    } catch (JSONException e) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UserConstants.setUserInfo(null);
                                login.setText("登　录");
                                login.setClickable(true);
                                ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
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
                            login.setText("登　录");
                            login.setClickable(true);
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    });
                }
            }

            @Override
            public void onFailure(String targetUrl, final int errorNo, String strMsg) {
                LogUtil.error("getUserInfoAll onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserConstants.setUserInfo(null);
                        login.setText("登　录");
                        login.setClickable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(LoginActivity.this, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(LoginActivity.this, "登录失败，请稍后重试");
                        }
                    }
                });
            }
        });
    }

    /**
     * Finishes a login in a fixed order. It publishes UserInfo in memory, then saves it to the
     * database, inserting when no row exists and updating otherwise. It then saves the mobile
     * number for the next prefill and returns RESULT_OK with login=true to the caller.
     */
    private void loginOk(String token, String headImg, String nickname) {
        MobclickAgent.onEvent(this, "login_success_of_login_activity");
        UserInfo info = new UserInfo();
        info.setToken(token);
        info.setMobile(phoneStr);
        // The literal text "null" is treated like an empty value. org.json returns that text from
        // getString when the field holds JSON null, and storing it would pass it on as an image
        // address.
        info.setHeadImg((ToolsUtil.isStringNullOrEmpty(headImg) || "null".equals(headImg)) ? null : headImg);
        info.setNickname(nickname);
        UserConstants.setUserInfo(info);
        TalneVioStatistics.onEvent("登陆", "用户页登录");
        // 保存用户信息
        UserInfo userInfoTemp = helper.queryUserInfo();
        if (userInfoTemp == null) {
            helper.insertRelation(info);
        } else {
            helper.update(info);
        }
        SharedPreferences preferences = getSharedPreferences("appInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userMobile", phoneStr);
        editor.commit();

        Intent intent = new Intent();
        intent.putExtra("login", true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Passing true starts a task that ticks once a second, beginning at once. Passing false
     * cancels the timer and task and drops both, and tolerates either being null.
     */
    private void buildTimer(boolean b) {
        if (b) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    // The tick runs on the Timer thread, so it sends second to the UI through a
                    // message before decrementing it. From 180, the ticks show 180 down to 1,
                    // which is 180 ticks.
                    handler.sendMessage(handler.obtainMessage(100120, second, 0));
                    second--;
                    // After the tick that shows 1, second reaches 0. It is set back to 180, and
                    // 100121 then cancels the timer and re-enables the button.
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

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Unregisters everything registered in onCreate and stops any running countdown. This keeps
     * timer ticks from reaching a destroyed activity. Finally the activity is removed from the
     * ScreenManager stack without calling finish again.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(smsReceiver);
        unregisterReceiver(receiver);
        getContentResolver().unregisterContentObserver(smsObserver);
        if (isTimerRunning) {
            buildTimer(false);
        }
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }
}
