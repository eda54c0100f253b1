/*
 * Shows a help page about a VIP ringtone subscription, with a header mini player that follows the
 * shared audio player and a button whose job depends on login and VIP status. onCreate builds the
 * header from the player's current state, fills the text with an inline image, registers a
 * receiver for player broadcasts and finally calls isVIP. isVIP picks a carrier from the user's
 * mobile number, then checks status either through carrier SDK calls on a worker thread or through
 * an HTTP post. Both paths report only by sending integer codes to MyHandler, which shows or hides
 * the button and sets buyVIP. A button click later opens either a login dialog or a purchase
 * dialog, with buyVIP choosing the purchase mode.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CPManagerInterface;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.CrbtOpenCheckRsp;
import com.cmsc.cmmusic.common.data.QueryResult;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.dialog.RingToneDialogCM;
import com.talnevio.ring.dialog.RingToneDialogCT;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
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

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceHelpActivity extends ParentActivity {
    private TextView titleText, titleName, titleAuthor;
    private RelativeLayout titlePlayerParent;
    private PlayButton titleButtonPlay;
    private BroadcastReceiver receiver;
    private ImageView footer;
    private PhoneUtil util;
    private MyHandler handler;
    /**
     * Set true only inside one branch of the 100020 case; while true, a 100041 result clicks the
     * button by itself, going straight on to the purchase dialog.
     */
    private boolean loginOK = false;
    /**
     * Chooses the purchase dialog mode: true gives mode 2, false gives mode 3; codes 100041 and
     * 100080 set it true, 100091 sets it false, and it starts false.
     */
    private boolean buyVIP;
    private TextView login;
    /**
     * Stays -1 until isVIP classifies a logged-in user; for any value other than 0 or 2, clicking
     * the button as a logged-in user does nothing.
     */
    private int userType = -1;//0-移动，2-电信

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_help);
        initObj(this);

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("服务帮助");
        ((TextView) findViewById(R.id.titleText2)).setText("服务帮助");
        ((TextView) findViewById(R.id.tvBack)).setText("设置");
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                ScreenManager.popActivity(ServiceHelpActivity.this);
            }
        });
        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);
        // Stopping from the header broadcasts the playing activity's id before destroying
        // playback, so every listening screen hides its header through the receiver below.
        titleButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ServiceHelpActivity.this, "use_global_playing_button");
                TalneVioStatistics.onEvent("暂停");
                Intent intent = new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants.getPlayer(
                        ServiceHelpActivity.this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(ServiceHelpActivity.this).destroyPlaying();
            }
        });
        // 设置播放图标状态
        if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            // Reached for every player state except stopped and error, so a paused track also
            // shows the header.
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            String nameStr = UserConstants.getPlayer(this).getMusicName();
            titleName.setText(!ToolsUtil.isStringNullOrEmpty(nameStr) ? nameStr : "未知歌曲");
            String authorStr = UserConstants.getPlayer(this).getAuthor();
            titleAuthor.setText(!ToolsUtil.isStringNullOrEmpty(authorStr) ? authorStr
                    : "佚名");
            // The button is reset first so the switch builds its state from scratch: playing calls
            // start then prepared, buffering only start, and any other state leaves it reset.
            titleButtonPlay.reset();

            switch (UserConstants.getPlayer(this).getPlayState()) {
                case AudioTrackPlayer.PLAYSTATE_PLAYING:
                    titleButtonPlay.start();
                    titleButtonPlay.prepared();
                    break;
                case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                    titleButtonPlay.start();
                    break;
                default:
                    break;
            }
        }
        handler = new MyHandler(this);
        util = new PhoneUtil(this);
        // Only dpi[0] is used below, as the footer's width in pixels.
        int[] dpi = util.getDPI();

        String vipOpen = "　　为了更好地满足VIP用户更换彩铃的需求，彻底告别彩铃单一、昂贵、更换复杂的问题，迷上铃声推出全新的“迷上原创”VIP业务，让尊贵的VIP用户不仅可以随时随地、任性更换成千上万首当下最热门彩铃，还能享受更多特权优惠。开通后，VIP用户即刻享有站内";
        String vip = "【电信VIP：5元/月；移动VIP：7元/月；联通暂未推出VIP服务，敬请期待】";
        String vipRb = "标识的彩铃免费不限量下载特权，不限次数免费更换！";

        TextView content1 = (TextView) findViewById(R.id.content);

        /*VIP mark image after the text*/
        Drawable drawable = getResources().getDrawable(R.drawable.ring_mark_vip);
        // ImageSpan draws the drawable at its bounds, so they must be set before the span is made;
        // here the mark is a 15dp square.
        drawable.setBounds(0, 0, PhoneUtil.dip2px(this, 15), PhoneUtil.dip2px(this, 15)); // set the image size
        // The placeholder text is covered entirely by the image span, so the mark appears right
        // after the paragraph instead of the literal text.
        SpannableString ss = new SpannableString(vipOpen + "[ringmark_ct]");
        ImageSpan span = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        // The span runs from the end of vipOpen to the end of the string, which is exactly the
        // 13-character placeholder; with a 10-character vipOpen it would cover 10 to 23.
        ss.setSpan(span, vipOpen.length(), (vipOpen + "[ringmark_ct]").length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        /*html*/
        Spanned spanned = Html.fromHtml("<font color= '#3e4145'>" + vip + "</font>");

        // The order of the appends sets the reading order: paragraph and mark, then the
        // free-download line, then the grey price line.
        content1.append(ss);
        content1.append(vipRb);
        content1.append(spanned);

        footer = (ImageView) findViewById(R.id.footer);
        // The height keeps a 6.5:1 ratio; a 1080 px wide screen gives (int) 166.15 = 166 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpi[0],
                (int) (dpi[0] / 6.5));
        footer.setLayoutParams(params);
        login = (TextView) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged in: dispatch on userType, which isVIP set from the mobile number.
                if (UserConstants.getUserInfo() != null) {
                    switch (userType) {
                        case 0://移动
                            becomeMoibleVip();
                            break;
                        case 2://电信
                            becomeTelecom(buyVIP);
                            break;
                        default:
                            break;
                    }
                } else {
                    if ("0000000009".equals("00000000100")) {
                        login.setText("正在登录...");
                        login.setEnabled(false);
                        OneKeyLoginDialog logionDialog =
                                new OneKeyLoginDialog(ServiceHelpActivity.this, handler);
                        logionDialog.build(false);
                    } else {
                        // The dialog gets this activity's handler; MyHandler answers 100020 by
                        // running isVIP again, which refreshes the button for the new user.
                        LoginDialog logionDialog =
                                new LoginDialog(ServiceHelpActivity.this, handler);
                        logionDialog.buildDialog();
                    }
                }
            }
        });

        // Keeps the header in step with the shared player while this screen is open, including
        // playback started elsewhere.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.talnevio.startBuffering".equals(intent.getAction())) {// 缓冲动画
                    titleText.setVisibility(View.GONE);
                    titlePlayerParent.setVisibility(View.VISIBLE);
                    String nameStr = intent.getStringExtra("titleName");
                    titleName.setText(!ToolsUtil.isStringNullOrEmpty(nameStr) ? nameStr
                            : "未知歌曲");
                    String authorStr = intent.getStringExtra("titleAuthor");
                    titleAuthor.setText(!ToolsUtil.isStringNullOrEmpty(authorStr) ? authorStr
                            : "佚名");
                    titleButtonPlay.reset();
                    titleButtonPlay.start();
                } else if ("com.talnevio.startPlaying".equals(intent.getAction())) {// 开始播放
                    titleButtonPlay.prepared();
                } else if ("com.talnevio.updateProgress".equals(intent.getAction())) {// 更新进度
                    // A missing extra reads as -1; only values from 0 to 100 reach the progress
                    // view, so anything outside that range is dropped.
                    int progress = intent.getIntExtra("progress", -1);
                    if (progress >= 0 && progress <= 100) {
                        titleButtonPlay.cusview.setProgress(progress);
                    }
                } else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {// 停止
                    // Stopping restores the plain title and clears the play button.
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                } else if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
                    intent.getIntExtra("playingActivity", -1);
                }
            }
        };
        // 载入观察者
        IntentFilter it = new IntentFilter();
        it.addAction("com.talnevio.startBuffering");
        it.addAction("com.talnevio.startPlaying");
        it.addAction("com.talnevio.stopPlaying");
        it.addAction("com.talnevio.updateProgress");
        it.addAction("com.talnevio.globalStopPlaying");
        // This registration must stay paired with the unregisterReceiver call in onDestroy.
        this.registerReceiver(receiver, it);

        // Runs last because its results go to handler and change login, and both must already
        // exist.
        isVIP();
    }

    /**
     * With no user, the button is shown so the user can log in; for carriers other than 0 and 2 no
     * check runs and the button is left as it is.
     */
    private void isVIP() {
        if (UserConstants.getUserInfo() == null) {
            login.setVisibility(View.VISIBLE);
        } else {
            userType = ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile());
            switch (userType) {//0-移动，2-电信
                case 0://移动
                    isCMVip();
                    break;
                case 2://电信
                    isCTVip();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The SDK calls block, so they run on a worker thread. Results go back through handler, which
     * was created on the main thread in onCreate, so MyHandler touches views on the UI thread.
     */
    private void isCMVip() {
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                CrbtOpenCheckRsp pkg = RingbackManagerInterface.crbtOpenCheck(
                        ServiceHelpActivity.this, UserConstants.getUserInfo().getMobile());
                LogUtil.error("isCMVIP pkg onSuccess=" + pkg);
                if (pkg != null) {
                    // The open check must pass before the monthly query runs; if it fails, 100091
                    // is sent (button shown, buyVIP false), and a null reply from either call
                    // sends 100042 (button hidden).
                    if ("000000".equals(pkg.getResCode())) {
                        QueryResult vip = CPManagerInterface.queryCPMonth(
                                ServiceHelpActivity.this, "YOUR_CP_SERVICE_ID");
                        LogUtil.error("isCMVIP vip onSuccess=" + vip);
                        if (vip != null) {
                            // Only a success code from the monthly query counts as VIP (100040);
                            // any other code gives 100041.
                            if ("000000".equals(vip.getResCode())) {
                                handler.sendEmptyMessage(100040);
                            } else {
                                handler.sendEmptyMessage(100041);
                            }
                        } else {
                            handler.sendEmptyMessage(100042);
                        }
                    } else {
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

    /**
     * Sends the user's token as a header and reads a reply whose message field is itself a JSON
     * string; for example {"code":"S001","message":"{\"vip\":\"0000\",\"pkg\":\"0000\"}"} gives
     * 100040.
     */
    private void isCTVip() {
        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        finalHttp.post("https://api.ringtone.example/service/ring/isVIP2", headers,
                new AjaxParams(), null, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String response) {
                        LogUtil.error("isCTVip onSuccess=" + response);
                        String code, message;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            code = jsonObject.getString("code");
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            // A reply that cannot be parsed is handled like a failed lookup, so
                            // the button is hidden.
                            handler.sendEmptyMessage(100042);
                            return;
                        }

                        if ("S001".equals(code)) {
                            String vip;
                            String pkg;
                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                vip = jsonObject.getString("vip");
                                pkg = jsonObject.getString("pkg");
                            } catch (JSONException e) {
                                handler.sendEmptyMessage(100042);
                                return;
                            }

                            // pkg is checked before vip: if pkg is not "0000", the result is
                            // 100091 whatever vip holds.
                            if ("0000".equals(pkg)) {
                                if ("0000".equals(vip)) {
                                    handler.sendEmptyMessage(100040);
                                } else {
                                    handler.sendEmptyMessage(100041);
                                }
                            } else {
                                handler.sendEmptyMessage(100091);
                            }
                        } else {
                            // Any top-level code other than S001 hides the button.
                            handler.sendEmptyMessage(100042);
                        }
                    }

                    @Override
                    public void onFailure(String response, int errorNo, String strMsg) {
                        LogUtil.error("isCTVip onFailure=" + strMsg + " (" + errorNo + ")");
                        // Network failures end the same way as bad replies, with the button
                        // hidden.
                        handler.sendEmptyMessage(100042);
                    }
                });
    }

    /**
     * The parameter hides the field of the same name; the click handler passes the field, so the
     * result is the same. Mode 2 is used when buying VIP is wanted and mode 3 otherwise.
     */
    private void becomeTelecom(boolean buyVIP) {
        if (buyVIP) {
            RingToneDialogCT dialog = new RingToneDialogCT(this, null, 2, handler);
            dialog.buildDialog();
        } else {
            RingToneDialogCT dialog = new RingToneDialogCT(this, null, 3, handler);
            dialog.buildDialog();
        }
    }

    /**
     * Same choice as becomeTelecom for mobile users, reading the buyVIP field directly.
     */
    private void becomeMoibleVip() {
        if (buyVIP) {
            RingToneDialogCM dialogCM = new RingToneDialogCM(this, null,
                    2, handler);
            dialogCM.buildDialog();
        } else {
            RingToneDialogCM dialogCM = new RingToneDialogCM(this, null,
                    3, handler);
            dialogCM.buildDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(ServiceHelpActivity.this);
    }

    @Override
    public void onPause() {
        // Analytics pause is recorded before super, mirroring onResume's order.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver registered in onCreate does not
        // outlive the activity.
        unregisterReceiver(receiver);
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }

    /**
     * A static class holding only a weak reference, so a late result from the worker thread or the
     * HTTP callback does not keep a destroyed activity in memory.
     */
    static class MyHandler extends Handler {
        private WeakReference<ServiceHelpActivity> reference;

        public MyHandler(ServiceHelpActivity activity) {
            reference = new WeakReference<ServiceHelpActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ServiceHelpActivity activity = reference.get();
            // the activity may already be gone when a late result arrives
            if (activity == null) {
                return;
            }

            // Each code maps a result from login or a VIP lookup to a change in the button and the
            // buyVIP flag; unknown codes are ignored.
            switch (msg.what) {
                case 100020:
                    if ("0000000009".equals("00000000100")) {
                        activity.login.setText("立即开通迷上原创VIP");
                        activity.login.setEnabled(true);
                        activity.loginOK = true;
                    }
                    activity.isVIP();
                    break;
                case 100021:
                    ToolsUtil.makeToast(activity, "登录失败了，请重试");
                    break;
                // Restores the button text and enables it, then opens the full login dialog wired
                // to this same handler.
                case 100131:
                    activity.login.setText("立即开通迷上原创VIP");
                    activity.login.setEnabled(true);
                    LoginDialog dialog = new LoginDialog(activity, this);
                    dialog.buildDialog();
                    break;
                // Confirmed VIP: the button is not needed.
                case 100040:
                    activity.login.setVisibility(View.GONE);
                    break;
                // Not yet VIP: the button is shown for purchase, and after a login from this
                // screen (loginOK) it is clicked automatically.
                case 100041:
                    activity.buyVIP = true;
                    activity.login.setVisibility(View.VISIBLE);
                    if (activity.loginOK) {
                        activity.login.performClick();
                    }
                    break;
                // Only sets the flag; visibility is left as it is.
                case 100080:
                    activity.buyVIP = true;
                    break;
                case 100091:
                    activity.buyVIP = false;
                    activity.login.setVisibility(View.VISIBLE);
                    break;
                // Every failed or unreadable lookup ends here, so the button disappears instead of
                // offering an action with an unknown status.
                case 100042:
                    activity.login.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    }
}
