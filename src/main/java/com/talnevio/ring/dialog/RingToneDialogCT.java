/*
 * Runs a multi-step dialog for ordering a caller ringback tone: monthly order (type 0),
 * single-song order (1), opening VIP (2), enabling the ringback feature with an SMS code (3) and
 * confirming a single-song order (4). buildDialog shows the panel for the starting type and wires
 * the OK button, which dispatches on the current dialogType to one HTTP request. Each request's
 * callback sends a result code to MyHandler, which on the handler's thread either dismisses the
 * dialog, restores the OK button, or switches panels and rewrites dialogType so the next OK press
 * runs the next step. lastType and isVIP carry the membership-check result across the
 * feature-enabling step, and the code countdown shares second and isTimerRunning between a Timer
 * thread and the handler. buildDialog must run before any OK press or handler message, because
 * both use the dialog and views it assigns.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.ServiceHelpActivity;
import com.talnevio.ring.activity.UserManagerActivity;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.UserInfo;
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

public class RingToneDialogCT {
    /**
     * One client instance serves all six request methods below.
     */
    private FinalHttp finalHttp;
    /**
     * The parent screen's handler; it is used only when context is UserManagerActivity or
     * ServiceHelpActivity, receiving 100040 after VIP success or 100080 after feature enabling,
     * and may be null.
     */
    private Handler mHandler;
    private Context context;
    private DialogUtil dialogUtil;
    /**
     * Built once in the constructor and appended to content2 wherever the VIP panel text is
     * filled, in buildDialog and in MyHandler.
     */
    private SpannableString spannable;
    
    /**
     * Receives the result code of every request callback and every countdown tick; it holds this
     * object only weakly.
     */
    private MyHandler handler;
    /**
     * Codes for ringSet results; every other result code is a literal number shared between the
     * request callbacks and MyHandler's switch.
     */
    private static final int WHAT_DID_RINGSET_SUCCESS = 101;
    private static final int WHAT_DID_RINGSET_FAILURE = 102;
    
    /**
     * Assigned only at the end of buildDialog, so it is null until then.
     */
    private Dialog dialog;
    private LinearLayout content0Parent;
    private LinearLayout content1Parent;
    private LinearLayout content2Parent;
    private LinearLayout content3Parent;
    private LinearLayout content4Parent;
    
    private TextView content0;
    private TextView content1;
    private TextView content2;
    private TextView content4;
    private EditText etRandom3;
    private TextView getRandom3;
    private TextView ok;
    private InputMethodManager imm;
    
    private UserInfo userInfo;
    /** 0 订购包月彩铃，1 订购单曲彩铃，2 开通vip，3 开通彩铃功能，4 确认订购 */
    private int dialogTypeDefault;
    /**
     * The step currently shown; MyHandler rewrites it when it switches panels, while
     * dialogTypeDefault keeps the constructor value and decides what happens after VIP success.
     */
    private int dialogType;
    /**
     * Set by isCTVIP to 0 or 1 when the feature is not yet enabled, so that after 100080 the
     * handler knows whether to move to the VIP panel or the confirm panel; -1 means neither and
     * leads to dismissal.
     */
    private int lastType = -1;
    /**
     * Recorded from the same membership response as lastType and read only in the 100080 case when
     * lastType is 0.
     */
    boolean isVIP = false;
    
    /**
     * buildDialog checks this for null only in the type 2 branch; every other branch, the
     * handler's cases and the ringSet and buySingleRing requests dereference it.
     */
    private MusicInfo infoImpl;
    
    private Timer timer;
    private TimerTask task;
    /**
     * Counts down from 30 on the Timer thread; the Timer's task resets it to 30 when it reaches 0,
     * and the OK handler resets it when cancelling a running countdown.
     */
    private int second = 30;// 倒计时秒数
    /**
     * Set true once a code request succeeds and the countdown starts, and cleared by the OK
     * handler or by message 100121.
     */
    private boolean isTimerRunning = false;
    
    /**
     * 构造一个电信彩铃弹框，当在【用户中心】与【服务帮助】内使用时，必须传入mHandler，否则无法在父界面刷新UI
     * 
     * @param context
     * @param infoImpl 音乐信息
     * @param dialogType 0 订购包月彩铃，1 订购单曲彩铃，2 开通vip，3 开通彩铃功能，4 确认订购
     * @param mHandler 父界面的Handler，操作成功后用于通知刷新
     */
    public RingToneDialogCT(Context context, MusicInfo infoImpl, int dialogType, Handler mHandler) {
        this.context = context;
        // Read once; its token is sent as the "token" header on every request, and its mobile
        // number is sent by becomeVip.
        userInfo = new UserHelper(context).queryUserInfo();
        this.infoImpl = infoImpl;
        this.dialogTypeDefault = dialogType;
        this.dialogType = dialogType;
        this.mHandler = mHandler;
        finalHttp = new FinalHttp();
        dialogUtil = new DialogUtil();
        handler = new MyHandler(this);
        
        // 用VIP图标替换占位文字
        String resText = "全场带";
        // The fixed placeholder text exists only as a span target, and the ImageSpan covers
        // exactly its characters so the VIP icon is drawn in their place.
        Resources resources = context.getResources();
        Drawable drawable = resources.getDrawable(R.drawable.ring_mark_vip);
        // ImageSpan draws with the drawable's bounds, so they are set here to a 15dp square before
        // the span is created.
        drawable.setBounds(0, 0, PhoneUtil.dip2px(context, 15.0F), PhoneUtil.dip2px(context, 15.0F));
        spannable = new SpannableString(resText + "[ringmark_ct]");
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
        // With resText of length 3 and the 13-character placeholder, the span covers characters 3
        // to 16, which is the whole placeholder.
        spannable.setSpan(span, resText.length(), resText.length() + "[ringmark_ct]".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    
    /**
     * 按dialogType构建并显示弹框
     */
    @SuppressLint("InflateParams")
    public void buildDialog() {
        // Inflated without a parent; the view is handed to DialogUtil, which builds the dialog
        // around it.
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_ringtone_ct, null);
        content0Parent = (LinearLayout) content.findViewById(R.id.content0Parent);
        content1Parent = (LinearLayout) content.findViewById(R.id.content1Parent);
        content2Parent = (LinearLayout) content.findViewById(R.id.content2Parent);
        content3Parent = (LinearLayout) content.findViewById(R.id.content3Parent);
        content4Parent = (LinearLayout) content.findViewById(R.id.content4Parent);
        
        content0 = (TextView) content.findViewById(R.id.content0);
        content1 = (TextView) content.findViewById(R.id.content1);
        content2 = (TextView) content.findViewById(R.id.content2);
        content4 = (TextView) content.findViewById(R.id.content4);
        etRandom3 = (EditText) content.findViewById(R.id.etRandom3);
        getRandom3 = (TextView) content.findViewById(R.id.getRandom3);
        ok = (TextView) content.findViewById(R.id.ok);
        
        // Each branch hides the other four panels and shows one, so exactly one panel is visible
        // for any dialogType.
        if (dialogType == 0) {
            content1Parent.setVisibility(View.GONE);
            content2Parent.setVisibility(View.GONE);
            content3Parent.setVisibility(View.GONE);
            content4Parent.setVisibility(View.GONE);
            content0Parent.setVisibility(View.VISIBLE);
            // A null or empty song name falls back to a placeholder name; the same fallback is
            // repeated wherever a panel shows the song.
            String musicName = ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName();
            content0.setText("设置 “" + musicName + "” 为彩铃。");
        } else if (dialogType == 1) {
            content0Parent.setVisibility(View.GONE);
            content2Parent.setVisibility(View.GONE);
            content3Parent.setVisibility(View.GONE);
            content4Parent.setVisibility(View.GONE);
            content1Parent.setVisibility(View.VISIBLE);
            String musicName = ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName();
            content1.setText("设置 “" + musicName + "” 为彩铃。");
        } else if (dialogType == 2) {
            // An analytics event is logged whenever the VIP panel is shown, here and in the 100080
            // case.
            MobclickAgent.onEvent(context, "china_telecom_buy_vip_request");
            content0Parent.setVisibility(View.GONE);
            content1Parent.setVisibility(View.GONE);
            content3Parent.setVisibility(View.GONE);
            content4Parent.setVisibility(View.GONE);
            content2Parent.setVisibility(View.VISIBLE);
            // Without song info the list has three items; with it, a fourth item naming the song
            // is put first and the others are renumbered.
            if (infoImpl == null) {
                content2.setText("1. ");
                content2.append(spannable);
                content2.append("标记的铃音免费设置彩铃；\n2. 永久不限次数免费更换手机彩铃；\n3. 海量铃音库，优质彩铃、振铃、闹铃。");
            } else {
                String musicName = ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName();
                content2.setText("1. 立即免费拥有彩铃 “" + musicName + "；”\n2. ");
                content2.append(spannable);
                content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
            }
        } else if (dialogType == 3) {
            content0Parent.setVisibility(View.GONE);
            content1Parent.setVisibility(View.GONE);
            content2Parent.setVisibility(View.GONE);
            content4Parent.setVisibility(View.GONE);
            content3Parent.setVisibility(View.VISIBLE);
        } else {
            content0Parent.setVisibility(View.GONE);
            content1Parent.setVisibility(View.GONE);
            content2Parent.setVisibility(View.GONE);
            content3Parent.setVisibility(View.GONE);
            content4Parent.setVisibility(View.VISIBLE);
            String musicName = ToolsUtil.isStringNullOrEmpty(infoImpl.getMusicName()) ? "未知铃声" : infoImpl.getMusicName();
            content4.setText("已确认！设置 “" + musicName + "” 为彩铃。");
        }
        
        getRandom3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests an SMS code; the countdown that follows keeps this button disabled
                // until it ends.
                getPKGRandom();
            }
        });

        imm = (InputMethodManager) ok.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 0 and 1 both start with the membership check, and its result chooses the
                // next panel; before each request the dialog is made non-cancelable and OK
                // disabled, and the handler's failure cases undo that.
                if (dialogType == 0) {// 包月彩铃
                    dialog.setCancelable(false);
                    ok.setText("请稍候...");
                    ok.setClickable(false);
                    isCTVIP();
                } else if (dialogType == 1) {// 单曲彩铃
                    dialog.setCancelable(false);
                    ok.setText("请稍候...");
                    ok.setClickable(false);
                    isCTVIP();
                } else if (dialogType == 2) {// 成为VIP
                    dialog.setCancelable(false);
                    ok.setText("请稍候...");
                    ok.setClickable(false);
                    becomeVip();
                } else if (dialogType == 3) {// 开通彩铃功能
                    // An empty code only shows a toast; the button stays enabled and no request is
                    // sent.
                    if (ToolsUtil.isStringNullOrEmpty(etRandom3.getText().toString())) {
                        ToolsUtil.makeToast(context, "亲~ 请输入验证码");
                    } else {
                        imm = (InputMethodManager) etRandom3.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden before the request so it does not cover the
                        // result.
                        imm.hideSoftInputFromWindow(etRandom3.getWindowToken(), 0);
                        
                        dialog.setCancelable(false);
                        ok.setText("请稍候...");
                        ok.setClickable(false);
                        
                        // A running countdown is stopped and reset so the code button is usable
                        // again if the order then fails.
                        if (isTimerRunning) {
                            buildTimer(false);
                            second = 30;
                            isTimerRunning = false;
                            getRandom3.setEnabled(true);
                            getRandom3.setTextColor(Color.parseColor("#0094DA"));
                            getRandom3.setText("获取验证码");
                        }
                        buyPKG(etRandom3.getText().toString());
                    }
                } else if (dialogType == 4) {// 确认订购
                    dialog.setCancelable(false);
                    ok.setText("请稍候...");
                    ok.setClickable(false);
                    buySingleRing();
                } else {
                    ToolsUtil.makeToast(context, "无效的业务类型");
                }
            }
        });
        
        String title;
        // The initial title follows the starting type; later panel switches change it through
        // dialogUtil.setTitle.
        if (dialogType == 0 || dialogType == 1) {
            title = "订购彩铃";
        } else if (dialogType == 2) {
            title = "开通 VIP";
        } else if (dialogType == 3) {
            title = "开通彩铃功能";
        } else {
            title = "确认订购彩铃";
        }
        // The dialog field is assigned only here, which is why buildDialog must precede any OK
        // press or handler message.
        dialog = dialogUtil.buildSettingDialog(context, content, title, true, true, true, 1, 0, false);
        
        dialog.show();
    }

    /**
     * Static with a weak reference so that queued messages do not keep the dialog object alive;
     * the no-argument Handler constructor binds it to the looper of the thread that runs the
     * constructor.
     */
    static class MyHandler extends Handler {
        private WeakReference<RingToneDialogCT> reference;
        
        public MyHandler(RingToneDialogCT dialog) {
            reference = new WeakReference<RingToneDialogCT>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            final RingToneDialogCT dialog = reference.get();
            // Messages arriving after the dialog object has been collected are dropped.
            if (dialog == null) {
                return;
            }
            switch (msg.what) {
            case WHAT_DID_RINGSET_SUCCESS:// 铃音设置接口返回成功
                MobclickAgent.onEvent(dialog.context, "china_telecom_vip_ringtone_set_success");
                // A second statistics event records the song name alongside the analytics event.
                TalneVioStatistics.onEvent("设置彩铃_包月_成功", "电信", dialog.infoImpl.getMusicName());
                ToolsUtil.makeToast(dialog.context, "彩铃设置请求已提交，请稍后留意短信通知");
                dialog.dialog.dismiss();
                break;
            case WHAT_DID_RINGSET_FAILURE:// 铃音设置接口返回失败
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            // In a parent screen, VIP success is forwarded as 100040 and the dialog closes;
            // elsewhere a dialog started as type 2 just closes, while one started as a monthly
            // order goes on to set the tone. Example: start at type 0, the check returns feature
            // enabled but not VIP, 100041 shows the VIP panel, OK calls becomeVip, S001 gives
            // 100030, dialogTypeDefault is 0, so ringSet runs.
            case 100030:// 开通vip成功
                MobclickAgent.onEvent(dialog.context, "china_telecom_buy_vip_success");
                
                if (dialog.context instanceof UserManagerActivity || dialog.context instanceof ServiceHelpActivity) {
                    if (dialog.mHandler != null) {
                        dialog.mHandler.sendEmptyMessage(100040);
                    }
                    dialog.dialog.dismiss();
                } else {
                    if (dialog.dialogTypeDefault == 2) {
                        dialog.dialog.dismiss();
                    } else {
                        dialog.ok.setText("开通成功，正在设置彩铃...");
                        dialog.ringSet();
                    }
                }
                break;
            case 100031:// 开通vip失败
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            case 100080:// 开通彩铃功能成功
                MobclickAgent.onEvent(dialog.context, "china_telecom_buy_ringtone_func_success");
                ToolsUtil.makeToast(dialog.context, "恭喜您，彩铃业务开通成功！");
                // In a parent screen the same code is forwarded to the parent handler and the
                // dialog closes, without the lastType step below.
                if (dialog.context instanceof UserManagerActivity || dialog.context instanceof ServiceHelpActivity) {
                    if (dialog.mHandler != null) {
                        dialog.mHandler.sendEmptyMessage(100080);
                    }
                    dialog.dialog.dismiss();
                } else {
                    LogUtil.info("lastType=" + dialog.lastType);
                    // lastType 0 means a monthly order was interrupted to enable the feature; a
                    // non-VIP user then sees the VIP panel, and a VIP goes straight to setting the
                    // tone.
                    if (dialog.lastType == 0) {
                        if (!dialog.isVIP) {
                            MobclickAgent.onEvent(dialog.context, "china_telecom_buy_vip_request");
                            LogUtil.info("转到开通VIP页面");
                            dialog.content0Parent.setVisibility(View.GONE);
                            dialog.content1Parent.setVisibility(View.GONE);
                            dialog.content3Parent.setVisibility(View.GONE);
                            dialog.content4Parent.setVisibility(View.GONE);
                            dialog.content2Parent.setVisibility(View.VISIBLE);
                            
                            String musicName = ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName();
                            dialog.content2.setText("1. 立即免费拥有彩铃 “" + musicName + "”；\n2. ");
                            dialog.content2.append(dialog.spannable);
                            dialog.content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
                            
                            dialog.dialogType = 2;
                            dialog.dialogUtil.setTitle("开通 VIP");
                            dialog.dialog.setCancelable(true);
                            dialog.ok.setText("确　定");
                            dialog.ok.setClickable(true);
                        } else {
                            // Sent to this same handler, so ringSet starts from the 100040 case on
                            // a later message rather than inside this one.
                            sendEmptyMessage(100040);
                        }
                    } else if (dialog.lastType == 1) {
                        LogUtil.info("切换到确认订购单曲彩铃页面");
                        dialog.content0Parent.setVisibility(View.GONE);
                        dialog.content1Parent.setVisibility(View.GONE);
                        dialog.content2Parent.setVisibility(View.GONE);
                        dialog.content3Parent.setVisibility(View.GONE);
                        dialog.content4Parent.setVisibility(View.VISIBLE);
                        String musicName = ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName();
                        dialog.content4.setText("已确认！设置 “" + musicName + "” 为彩铃。");
                        
                        dialog.dialogUtil.setTitle("确认订购彩铃");
                        dialog.dialogType = 4;
                        dialog.dialog.setCancelable(true);
                        dialog.ok.setText("确　定");
                        dialog.ok.setClickable(true);
                    } else {
                        dialog.dialog.dismiss();
                    }
                }
                break;
            case 100081:// 开通彩铃功能失败
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            case 100082:// 彩铃功能验证码错误
                ToolsUtil.makeToast(dialog.context, "验证码错误，请重试");
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            case 100100:// 订购彩铃成功
                MobclickAgent.onEvent(dialog.context, "china_telecom_single_ringtone_buy_success");
                TalneVioStatistics.onEvent("设置彩铃_单曲_成功", "电信", dialog.infoImpl.getMusicName());
                dialog.dialog.dismiss();
                break;
            case 100101:// 订购彩铃失败
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            case 100040:// 订购包月彩铃时，是彩铃会员
                // OK stays disabled from the earlier press while ringSet runs; its result arrives
                // as 101 or 102.
                dialog.ok.setText("正在设置彩铃...");
                dialog.ringSet();
                break;
            // The feature is enabled but the user is not VIP, so the monthly order is turned into
            // the VIP panel and the next OK press calls becomeVip.
            case 100041:// 订购包月彩铃时，不是彩铃会员
                dialog.content0Parent.setVisibility(View.GONE);
                dialog.content1Parent.setVisibility(View.GONE);
                dialog.content3Parent.setVisibility(View.GONE);
                dialog.content4Parent.setVisibility(View.GONE);
                dialog.content2Parent.setVisibility(View.VISIBLE);
                String musicName = ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName();
                dialog.content2.setText("1. 立即免费拥有彩铃 “" + musicName + "”；\n2. ");
                dialog.content2.append(dialog.spannable);
                dialog.content2.append("标记的铃音免费设置彩铃；\n3. 永久不限次数免费更换手机彩铃；\n4. 海量铃音库，优质彩铃、振铃、闹铃。");
                dialog.dialogUtil.setTitle("开通 VIP");
                dialog.dialogType = 2;
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            // Either order type lands here when the feature is not enabled; the next OK press then
            // submits the SMS code through buyPKG.
            case 100091:// 未开通彩铃业务
                MobclickAgent.onEvent(dialog.context, "china_telecom_buy_ringtone_func_request");
                dialog.content0Parent.setVisibility(View.GONE);
                dialog.content1Parent.setVisibility(View.GONE);
                dialog.content2Parent.setVisibility(View.GONE);
                dialog.content4Parent.setVisibility(View.GONE);
                dialog.content3Parent.setVisibility(View.VISIBLE);
                
                dialog.dialogType = 3;
                dialog.dialogUtil.setTitle("开通彩铃");
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            // The feature is already enabled, so a single-song order moves straight to the confirm
            // panel.
            case 100090:// 订购单曲彩铃时，已开通彩铃业务
                dialog.content0Parent.setVisibility(View.GONE);
                dialog.content1Parent.setVisibility(View.GONE);
                dialog.content2Parent.setVisibility(View.GONE);
                dialog.content3Parent.setVisibility(View.GONE);
                dialog.content4Parent.setVisibility(View.VISIBLE);
                String musicName2 = ToolsUtil.isStringNullOrEmpty(dialog.infoImpl.getMusicName()) ? "未知铃声" : dialog.infoImpl.getMusicName();
                dialog.content4.setText("已确认！设置 “" + musicName2 + "” 为彩铃。");
                
                dialog.dialogType = 4;
                dialog.dialogUtil.setTitle("确认订购彩铃");
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            // Covers unparseable responses, non-S001 codes and network failures from the
            // membership check alike.
            case 100042:// 获取会员信息失败
                dialog.dialog.setCancelable(true);
                dialog.ok.setText("确　定");
                dialog.ok.setClickable(true);
                break;
            // The tick message carries the counter value taken when it was sent, in arg1. For
            // example, second = 5 shows "已下发 05".
            case 100120:// 获取验证码计时中
                dialog.getRandom3.setText("已下发 " + String.format("%02d", msg.arg1));
                break;
            // The task has already reset second to 30 before sending this, so only the timer and
            // button are restored here.
            case 100121:// 计时结束
                dialog.buildTimer(false);
                dialog.isTimerRunning = false;
                dialog.getRandom3.setEnabled(true);
                dialog.getRandom3.setText("获取验证码");
                break;
            default:
                break;
            }
        }
    }

    /**
     * 开通彩铃功能
     */
    private void buyPKG(String random) {
        List<Header> h = new ArrayList<Header>();
        h.add(new BasicHeader("token", userInfo.getToken()));
        Header[] h_array = new Header[h.size()];
        h.toArray(h_array);
        
        AjaxParams params = new AjaxParams();
        params.put("random", random);
        String url = "https://api.ringtone.example/service/ring/buyPKG";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("buyPKG onSuccess=" + t);
                String resoultCode;
                try {
                    JSONObject object = new JSONObject(t);
                    resoultCode = object.getString("code");
                } catch (JSONException e) {
                    handler.sendEmptyMessage(100081);
                    return;
                }
                if ("S001".equals(resoultCode)) {
                    handler.sendEmptyMessage(100080);// 开通彩铃功能成功
                } else if ("S004".equals(resoultCode)) {
                    handler.sendEmptyMessage(100082);// 彩铃功能验证码错误
                } else {
                    handler.sendEmptyMessage(100081);
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("buyPKG onFailure=" + strMsg + " (" + errorNo + ")");
                // An errorNo of 0 gets the network message and any other value a generic one; both
                // then send 100081 so the OK button is restored.
                if (errorNo == 0) {
                    ToolsUtil.makeToast(context, "网络好像不太给力哦");
                } else {
                    ToolsUtil.makeToast(context, "开通彩铃功能失败，请稍后重试");
                }
                handler.sendEmptyMessage(100081);
            }
        });
    }

    /**
     * 买单曲彩铃
     */
    private void buySingleRing() {
        List<Header> h = new ArrayList<Header>();
        h.add(new BasicHeader("token", userInfo.getToken()));
        Header[] h_array = new Header[h.size()];
        h.toArray(h_array);
        
        AjaxParams params = new AjaxParams();
        params.put("ringId", infoImpl.getChinaTelecom());
        String url = "https://api.ringtone.example/service/ring/buySingleRing2";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("buySingleRing onSuccess=" + t);
                String code;
                String message;
                try {
                    JSONObject object = new JSONObject(t);
                    code = object.getString("code");
                    message = object.getString("message");
                } catch (JSONException e) {
                    handler.sendEmptyMessage(100101);
                    return;
                }
                if ("S001".equals(code)) {
                    ToolsUtil.makeToast(context, "彩铃设置请求已提交，请稍后留意短信通知");
                    handler.sendEmptyMessage(100100);
                } else if ("S002".equals(code) && ("铃音已存在或重复订购同首彩铃的间隔时间过短".equals(message) || "铃音库中已经有该铃音".equals(message))) {
                    ToolsUtil.makeToast(context, "您已订购过该彩铃，无需再次订购");
                    handler.sendEmptyMessage(100100);
                } else {
                    handler.sendEmptyMessage(100101);
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("buySingleRing onFailure=" + strMsg + " (" + errorNo + ")");
                if (errorNo == 0) {
                    ToolsUtil.makeToast(context, "网络好像不太给力哦");
                } else {
                    ToolsUtil.makeToast(context, "彩铃设置失败，请重试");
                }
                handler.sendEmptyMessage(100101);
            }
        });
    }
    
    /**
     * 开通彩铃功能时获取验证码
     */
    private void getPKGRandom() {
        List<Header> h = new ArrayList<Header>();
        h.add(new BasicHeader("token", userInfo.getToken()));
        Header[] h_array = new Header[h.size()];
        h.toArray(h_array);
        
        getRandom3.setText("请稍候...");
        getRandom3.setEnabled(false);
        
        AjaxParams params = new AjaxParams();
        String url = "https://api.ringtone.example/service/ring/randomPKG";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("randomPKG onSuccess=" + t);
                String resoultCode;
                try {
                    JSONObject object = new JSONObject(t);
                    resoultCode = object.getString("code");
                } catch (JSONException e) {
                    // Both the parse failure and a non-S001 code re-enable the button with a retry
                    // label.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getRandom3.setText("重新获取");
                            getRandom3.setEnabled(true);
                        }
                    });
                    ToolsUtil.makeToast(context, "验证码获取失败，请重试");
                    return;
                }
                if ("S001".equals(resoultCode)) {
                    // Moves focus to the code field so the user can type the code that was just
                    // sent.
                    etRandom3.requestFocus();// 获取焦点
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getRandom3.setTextColor(Color.parseColor("#AAAAAA"));
                        }
                    });
                    // The button remains disabled and grey until the countdown ends and message
                    // 100121 re-enables it.
                    buildTimer(true);
                    isTimerRunning = true;
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getRandom3.setText("重新获取");
                            getRandom3.setEnabled(true);
                        }
                    });
                    ToolsUtil.makeToast(context, "验证码获取失败，请重试");
                }
            }

            @Override
            public void onFailure(String s, final int errorNo, final String strMsg) {
                LogUtil.error("randomPKG onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "验证码获取失败，请重试");
                        }
                        getRandom3.setText("重新获取");
                        getRandom3.setEnabled(true);
                    }
                });
            }
        });
    }

    /**
     * 设置彩铃
     */
    private void ringSet() {
        Header[] h_array = { new BasicHeader("token", userInfo.getToken()) };
        
        AjaxParams params = new AjaxParams();
        params.put("ringId", infoImpl.getChinaTelecom());
        String url = "https://api.ringtone.example/service/ring/set";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("ringSet onSuccess=" + t);
                String resoultCode;
                String resoultMessage;
                try {
                    JSONObject object = new JSONObject(t);
                    resoultCode = object.getString("code");
                    resoultMessage = object.getString("message");
                } catch (JSONException e) {
                    handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
                    return;
                }
                
                if ("S001".equals(resoultCode)) {
                    handler.sendEmptyMessage(WHAT_DID_RINGSET_SUCCESS);
                } else if ("S009".equals(resoultCode)) {
                    ToolsUtil.makeToast(context, resoultMessage);
                    handler.sendEmptyMessage(WHAT_DID_RINGSET_SUCCESS);
                } else {
                    handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("ringSet onFailure=" + strMsg + " (" + errorNo + ")");
                if (errorNo == 0) {
                    ToolsUtil.makeToast(context, "网络好像不太给力哦");
                } else {
                    ToolsUtil.makeToast(context, "彩铃设置失败，请稍后重试");
                }
                handler.sendEmptyMessage(WHAT_DID_RINGSET_FAILURE);
            }
        });
    }

    /**
     * 订购包月开通VIP
     */
    private void becomeVip() {
        Header[] h_array = { new BasicHeader("token", userInfo.getToken()) };
        
        AjaxParams params = new AjaxParams();
        params.put("mobile", userInfo.getMobile());
        String url = "https://api.ringtone.example/service/ring/vip";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("becomeVip onSuccess=" + t);
                String resoultCode;
                String resoultMessage;
                try {
                    JSONObject object = new JSONObject(t);
                    resoultCode = object.getString("code");
                    resoultMessage = object.getString("message");
                } catch (JSONException e) {
                    ToolsUtil.makeToast(context, "开通失败，请稍后重试");
                    handler.sendEmptyMessage(100031);
                    return;
                }
                if ("S001".equals(resoultCode)) {
                    ToolsUtil.makeToast(context, "恭喜~您已成功开通悦铃原创彩铃包！");// 开通vip成功
                    handler.sendEmptyMessage(100030);
                } else if ("S011".equals(resoultCode)) {
                    ToolsUtil.makeToast(context, "您已经开通了悦铃原创彩铃包，无需再次开通");// 已是vip
                    handler.sendEmptyMessage(100030);
                } else {
                    ToolsUtil.makeToast(context, resoultMessage);// 开通vip失败
                    handler.sendEmptyMessage(100031);
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("becomeVip onFailure=" + strMsg + " (" + errorNo + ")");
                if (errorNo == 0) {
                    ToolsUtil.makeToast(context, "网络好像不太给力哦");
                } else {
                    ToolsUtil.makeToast(context, "开通失败，请稍后重试");// 开通vip失败
                }
                handler.sendEmptyMessage(100031);
            }
        });
    }

    /**
     * 判断是否是彩铃会员，以及是否已开通彩铃功能
     */
    private void isCTVIP() {
        List<Header> h = new ArrayList<Header>();
        h.add(new BasicHeader("token", userInfo.getToken()));
        Header[] h_array = new Header[h.size()];
        h.toArray(h_array);
        
        AjaxParams params = new AjaxParams();
        String url = "https://api.ringtone.example/service/ring/isVIP2";
        finalHttp.post(url, h_array, params, null, new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String t) {
                LogUtil.error("isCTVIP onSuccess=" + t);
                String resoultCode;
                String resoultMessage;
                try {
                    JSONObject object = new JSONObject(t);
                    resoultCode = object.getString("code");
                    resoultMessage = object.getString("message");
                } catch (JSONException e) {
                    handler.sendEmptyMessage(100042);
                    return;
                }
                
                // Example: message {"vip":"0000","pkg":"1"} on a monthly order sets lastType 0 and
                // isVIP true and sends 100091, and after the feature is enabled the 100080 case
                // sends 100040.
                if ("S001".equals(resoultCode)) {
                    String vip;
                    String pkg;
                    try {
                        JSONObject object = new JSONObject(resoultMessage);
                        vip = object.getString("vip");
                        pkg = object.getString("pkg");
                    } catch (JSONException e) {
                        handler.sendEmptyMessage(100042);
                        return;
                    }
                    
                    // This method is called only from the type 0 and type 1 OK branches, so only
                    // those two types are handled here.
                    if (dialogType == 0) {// 订购包月彩铃时
                        LogUtil.info("订购包月彩铃");
                        if (!"0000".equals(pkg)) {
                            LogUtil.info("尚未开通彩铃功能");
                            lastType = 0;
                            // isVIP is set after this message is sent; the 100091 case does not
                            // read it, only the later 100080 case does.
                            handler.sendEmptyMessage(100091);
                            if ("0000".equals(vip)) {
                                LogUtil.info("是VIP");
                                isVIP = true;
                            } else {
                                LogUtil.info("不是VIP");
                                isVIP = false;
                            }
                        } else {
                            LogUtil.info("已开通彩铃，检查是否为VIP");
                            if ("0000".equals(vip)) {// 是vip
                                LogUtil.info("是VIP");
                                handler.sendEmptyMessage(100040);
                            } else {
                                LogUtil.info("不是VIP");
                                handler.sendEmptyMessage(100041);
                            }
                        }
                    } else if (dialogType == 1) {// 订购单曲彩铃时
                        LogUtil.info("订购单曲彩铃");
                        if (!"0000".equals(pkg)) {
                            LogUtil.info("尚未开通彩铃功能");
                            // Unlike the monthly path, VIP status is not recorded here because a
                            // single-song order does not need it.
                            lastType = 1;
                            handler.sendEmptyMessage(100091);
                        } else {
                            LogUtil.info("已开通彩铃功能");
                            handler.sendEmptyMessage(100090);
                        }
                    }
                } else {
                    handler.sendEmptyMessage(100042);
                }
            }

            @Override
            public void onFailure(String s, int errorNo, String strMsg) {
                LogUtil.error("isCTVIP onFailure=" + strMsg + " (" + errorNo + ")");
                if (errorNo == 0) {
                    ToolsUtil.makeToast(context, "网络好像不太给力哦");
                } else {
                    ToolsUtil.makeToast(context, "获取信息失败，请稍后重试");
                }
                handler.sendEmptyMessage(100042);
            }
        });
    }

    /**
     * 构建或取消倒计时
     */
    private void buildTimer(boolean enable) {
        // The timer fires immediately and then every 1000 ms on its own thread, sending the
        // current second in arg1 before decrementing. Starting from 30, thirty ticks show 30 down
        // to 01, and the tick that brings second to 0 resets it to 30 and sends 100121.
        if (enable) {
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    handler.sendMessage(handler.obtainMessage(100120, second, 0));
                    second--;
                    if (second <= 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The colour change is posted because this code runs on the Timer
                                // thread, not the handler's thread.
                                getRandom3.setTextColor(Color.parseColor("#0094DA"));
                            }
                        });
                        second = 30;
                        handler.sendEmptyMessage(100121);
                    }
                }
            };
            timer.schedule(task, 0, 1000);
        } else {
            // Either field may be null when no countdown was ever started; both are cleared so a
            // later start always creates a fresh Timer.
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

}
