/*
 * Builds and drives a dialog that sends the current song as a ring-back tone gift to a phone
 * number that is typed in or pushed in by broadcast. buildSettingDialog inflates the view and
 * wires the listeners. It also registers a receiver for picked numbers and starts a thread that
 * loads device contacts into dataList, which the text watcher searches once isDataLoaded is set.
 * Pressing ok validates the number against the operator type from ToolsUtil.judgeMobileTelecom,
 * locks the dialog and calls queryRingtonePkg. That routes by userType to either the music SDK or
 * an HTTP gift request. Each callback posts its UI change through handler, then either dismisses
 * the dialog or re-enables ok for a retry.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmsc.cmmusic.common.CMMusicCallback;
import com.cmsc.cmmusic.common.RingbackManagerInterface;
import com.cmsc.cmmusic.common.data.Result;
import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.Contacts;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.PinyinCharacterParser;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one dialog: buildSettingDialog assigns the views, dialog, receiver and
 * dataList that every later method reads, so no other method may run before it.
 */
public class RingtoneGiftDialog {
    /**
     * Shared client for every HTTP query and gift request; in this class its callbacks change
     * views only through handler.post.
     */
    private FinalHttp finalHttp;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that constructs the
     * dialog; that thread must have a Looper or the Handler constructor throws, and every posted
     * Runnable runs there.
     */
    private Handler handler;
    private Context context;
    private Dialog dialog;
    private TextView message;
    private EditText etPhone;
    private TextView tips;
    private TextView carrieroperator;
    private ImageView getContacts;
    private TextView ok;
    private TextView cancel;
    /**
     * Assigned in buildSettingDialog after the ok listener is attached; the listener reads it only
     * on click, by which time it is set.
     */
    private InputMethodManager imm;
    private MusicInfo musicInfo;
    private UserInfo userInfo;
    /**
     * Supplies the network state checked before sending and the IMSI sent as a request header.
     */
    private PhoneUtil util;
    /**
     * Recipient number copied from etPhone once ok passes validation; every query and gift request
     * sends this value rather than the live field text.
     */
    private String phone;
    /**
     * Read only when building the tips text, which falls back to a generic word while this is null
     * or empty.
     */
    private String name;
    /**
     * Operator type of the sender's own mobile, fixed at construction; it picks the fee label,
     * whether tips starts visible, and which branch queryRingtonePkg and giftRingtone take.
     */
    private int userType;

    /**
     * Registered in buildSettingDialog and unregistered in the dismiss listener, so each built
     * dialog pairs one registration with one unregistration.
     */
    private BroadcastReceiver receiver;
    private IntentFilter filter;

    /**
     * Filled by the contacts thread and read by the text watcher; the watcher iterates it only
     * after seeing isDataLoaded true, so it does not walk the list while entries are still being
     * added.
     */
    private List<Contacts> dataList;
    private PinyinCharacterParser parser;
    /**
     * Set on dismiss so the contacts thread stops reading the cursor early; volatile so the worker
     * sees the UI thread's write.
     */
    private volatile boolean isStop = false;
    /**
     * Written once by the contacts thread after its loop, even when the loop stopped early; the
     * volatile write makes every earlier add to dataList visible to a reader that sees true.
     */
    private volatile boolean isDataLoaded = false;

    /**
     * Stores its inputs and works out userType from the sender's mobile at once; no view exists
     * until buildSettingDialog runs.
     */
    public RingtoneGiftDialog(Context context, MusicInfo musicInfo, UserInfo userInfo) {
        this.context = context;
        this.musicInfo = musicInfo;
        this.userInfo = userInfo;
        handler = new Handler();
        finalHttp = new FinalHttp();
        util = new PhoneUtil(context);
        userType = ToolsUtil.judgeMobileTelecom(userInfo.getMobile());
    }

    /**
     * Inflates with a null parent, which the SuppressLint covers, and passes the view to
     * DialogUtil. The order matters: the dialog is created after all listeners that use it, imm
     * before show, and the receiver and contacts thread just before show.
     */
    @SuppressLint("InflateParams")
    public void buildSettingDialog() {
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_ringtone_gift, null);
        message = (TextView) v.findViewById(R.id.message);
        // Default title; a null or empty song name becomes a placeholder here and in both titles
        // the watcher sets.
        message.setText("赠送歌曲 “" + (ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()) ? "未知歌曲" : musicInfo.getMusicName()) + "” 给好友");

        etPhone = (EditText) v.findViewById(R.id.etPhone);
        // Keeps the title in step with the number: each edit hides tips and, once contacts are
        // loaded, shows the name of the contact whose digits equal the text.
        etPhone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phoneStr = etPhone.getText().toString();
                // Any edit clears the notice in tips, including the one shown at build time for
                // type 0 and any refusal shown after a query.
                if (tips.getVisibility() == View.VISIBLE) {
                    tips.setVisibility(View.GONE);
                }
                // Skips the lookup while the contacts thread is still running, so an early edit
                // only shows the default title.
                if (!ToolsUtil.isStringNullOrEmpty(phoneStr) && isDataLoaded) {
                    // Only complete numbers are looked up: 11 digits, a leading 1 and a second
                    // digit from 3 to 8. For example 13000000000 matches, while 12000000000 or a
                    // 10-digit entry falls through to the default title.
                    if (phoneStr.matches("^[1][3-8]\\d{9}$")) {
                        // First match wins, so for a number stored under several contacts the name
                        // from the earliest cursor row is shown.
                        for (Contacts contacts : dataList) {
                            if (phoneStr.equals(contacts.getTel())) {
                                message.setText("赠送歌曲 “"
                                        + (ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()) ? "未知歌曲" : musicInfo.getMusicName()) + "” 给"
                                        + contacts.getName());
                                // Returning skips the reset below so the contact name stays in the
                                // title.
                                return;
                            }
                        }
                    }
                }
                // Reached for empty, partial, invalid or unknown numbers and restores the generic
                // title.
                message.setText("赠送歌曲 “" + (ToolsUtil.isStringNullOrEmpty(musicInfo.getMusicName()) ? "未知歌曲" : musicInfo.getMusicName())
                        + "” 给好友");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Assigned after the watcher is added; the watcher only fires on later edits, by which
        // time tips is set.
        tips = (TextView) v.findViewById(R.id.tips);
        carrieroperator = (TextView) v.findViewById(R.id.carrieroperator);
        // Builds the fee line in three parts: a prefix, an operator label chosen by userType, and
        // a suffix; an unknown type leaves only prefix and suffix.
        carrieroperator.setText("由");
        switch (userType) {
            case 0:
                carrieroperator.append("中国移动");
                // Only type 0 starts with tips visible; the other known types hide it.
                tips.setVisibility(View.VISIBLE);
                break;

            case 1:
                carrieroperator.append("中国联通");
                tips.setVisibility(View.GONE);
                break;

            case 2:
                carrieroperator.append("中国电信");
                tips.setVisibility(View.GONE);
                break;

            default:
                break;
        }
        carrieroperator.append("收取");
        getContacts = (ImageView) v.findViewById(R.id.getContacts);
        ok = (TextView) v.findViewById(R.id.ok);
        cancel = (TextView) v.findViewById(R.id.cancel);

        getContacts.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // startActivity returns nothing to this class; the field is filled only by the
                // broadcast receiver registered below.
                Intent intent = new Intent(context, ContactsActivity.class);
                intent.putExtra("type", 1);
                context.startActivity(intent);
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in this order: empty, bad format, unsupported recipient type, type
                // differing from the sender's, then no network. Each failure toasts and returns,
                // leaving the dialog open and unlocked, and all but the network check move focus
                // to the field.
                String phoneStr = etPhone.getText().toString();
                if (ToolsUtil.isStringNullOrEmpty(phoneStr)) {
                    ToolsUtil.makeToast(context, "亲~ 对方号码不能为空");
                    etPhone.requestFocus();
                    return;
                }
                if (!phoneStr.matches("^[1][3-8]\\d{9}$")) {
                    ToolsUtil.makeToast(context, "不是有效的手机号，请检查");
                    etPhone.requestFocus();
                    return;
                }
                // Only recipient types 0 and 2 pass this check.
                int type = ToolsUtil.judgeMobileTelecom(phoneStr);
                if (type != 0 && type != 2) {
                    ToolsUtil.makeToast(context, "对方所属的运营商不在支持范围内");
                    etPhone.requestFocus();
                    return;
                }
                // Recomputes the sender's type from the same mobile used for userType, so a sender
                // of type 1, or of a type other than the recipient's, stops here.
                if (ToolsUtil.judgeMobileTelecom(userInfo.getMobile()) != type) {
                    ToolsUtil.makeToast(context, "您的帐号与对方不属于同一运营商，无法赠送");
                    etPhone.requestFocus();
                    return;
                }
                // A getNetState result of -1 is treated as offline; any other value lets the send
                // go ahead.
                if (util.getNetState() == -1) {
                    ToolsUtil.makeToast(context, "亲~ 网络好像不给力哦！请检查网络");
                    return;
                }
                // Locks the dialog for the request: back and outside taps can no longer dismiss it
                // and ok is disabled. Every callback outcome below either dismisses the dialog or
                // restores both.
                dialog.setCancelable(false);
                ok.setText("查询信息...");
                ok.setClickable(false);
                imm.hideSoftInputFromWindow(etPhone.getWindowToken(), 0);
                // Copies the validated text into phone so later edits to the field cannot change
                // the number being sent.
                phone = etPhone.getText().toString();
                queryRingtonePkg();
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        imm = (InputMethodManager) etPhone.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // This local shadows the PhoneUtil field of the same name only inside this method.
        DialogUtil util = new DialogUtil();
        dialog = util.buildSettingDialog(context, v, "赠送彩铃", true, true, false, 1, 0, false);
        // Any dismissal, whether from success, the cancel button or the back key, stops the
        // contacts thread and unregisters the receiver.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isStop = true;
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // so this relies on the single registration made below before show.
                context.unregisterReceiver(receiver);
            }
        });
        // Fills etPhone from a broadcast carrying a number; setText fires the text watcher, so the
        // title switches to a contact name when one matches.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String phone = intent.getStringExtra("ringtoneGift_phone");
                // An absent or empty extra is ignored, so such a broadcast leaves the field as it
                // was.
                if (!ToolsUtil.isStringNullOrEmpty(phone)) {
                    etPhone.setText(phone);
                    // Moves the cursor to the end so further typing appends to the number.
                    etPhone.setSelection(etPhone.getText().length());
                }
            }
        };
        filter = new IntentFilter("com.talnevio.ringtoneGiftSelected");
        context.registerReceiver(receiver, filter);

        // A new list for each build; the contacts thread adds to it while the watcher waits for
        // isDataLoaded.
        dataList = new ArrayList<Contacts>();
        parser = PinyinCharacterParser.getInstance();
        // Started before show so loading overlaps the user's typing.
        getContactsData();

        dialog.show();
    }

    /**
     * Reads every phone row from the contacts provider on a new thread, keeps rows that have a
     * number, and marks the list loaded at the end.
     */
    private void getContactsData() {
        new Thread() {
            @Override
            public void run() {
                ContentResolver resolver = context.getContentResolver();
                // The provider returns one row per phone number, so a contact with several numbers
                // yields several entries with the same id and name.
                Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
                        Phone.PHOTO_ID, Phone.CONTACT_ID }, null, null, null);
                if (phoneCursor != null) {
                    // isStop is checked after each moveToNext, so a dismissal ends the scan at the
                    // next row; the cursor is still closed below.
                    while (phoneCursor.moveToNext() && !isStop) {
                        Contacts contacts = new Contacts();
                        contacts.setId(phoneCursor.getLong(phoneCursor.getColumnIndex(Phone.CONTACT_ID)));

                        String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
                        if (!ToolsUtil.isStringNullOrEmpty(phoneNumber)) {
                            // Strips every non-digit so formatted numbers can equal the typed
                            // text; for example, '130-0000-0000' becomes '13000000000'. A stored
                            // country prefix stays in the digits and then never equals an 11-digit
                            // entry.
                            Pattern pattern = Pattern.compile("[^0-9]");
                            Matcher matcher = pattern.matcher(phoneNumber);
                            phoneNumber = matcher.replaceAll("");
                            contacts.setTel(phoneNumber);
                            // A blank display name is replaced by a placeholder so the title never
                            // shows an empty name.
                            contacts.setName(ToolsUtil.isStringNullOrEmpty(phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME))) ? "未知姓名"
                                    : phoneCursor.getString(phoneCursor.getColumnIndex(Phone.DISPLAY_NAME)));
                            contacts.setNameSpelling(parser.getSpelling(contacts.getName()));
                            dataList.add(contacts);
                        }
                    }
                    phoneCursor.close();
                }
                // Set even when the cursor was null or the scan stopped early, so the watcher then
                // searches whatever was gathered.
                isDataLoaded = true;
            }
        }.start();
    }

    /**
     * Routes the send by the sender's type: type 0 gifts at once through the music SDK and type 2
     * goes through queryRingtonePkgCT. Type 1 and other values do nothing, and the ok checks let
     * only 0 and 2 reach this point.
     */
    private void queryRingtonePkg() {
        switch (userType) {
            case 0:
                giveRingtoneCM();
                break;

            case 1:
                break;

            case 2:
                queryRingtonePkgCT();
                break;

            default:
                break;
        }

    }

    /**
     * Hands the gift to the music SDK's giveRingBack with the type-0 song id from musicInfo and
     * the recipient number; the outcome arrives through operationResult.
     */
    private void giveRingtoneCM() {
        // Posted through handler like every other view change in the send paths.
        handler.post(new Runnable() {

            @Override
            public void run() {
                ok.setText("赠送中...");
            }
        });
        RingbackManagerInterface.giveRingBack(context, musicInfo.getChinaMobile(), phone, new CMMusicCallback<Result>() {
            @Override
            public void operationResult(Result result) {
                LogUtil.error("giveRingtoneCM onSuccess=" + result);
                // A null result is treated as the user backing out of the SDK flow and gets the
                // cancelled message.
                if (result != null) {
                    // Result codes are compared as strings. '000000' dismisses the dialog,
                    // '308002' reports that the recipient lacks the feature, an empty code gives a
                    // busy message, and any other code shows the SDK's own message.
                    if ("000000".equals(result.getResCode())) {
                        // 彩铃赠送成功
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ToolsUtil.makeToast(context, "赠送彩铃成功");
                                dialog.dismiss();
                            }
                        });
                    } else if ("308002".equals(result.getResCode())) {
                        // 未开通彩铃回馈用户
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Each failure branch restores cancelability and re-enables ok
                                // with its original label so the user can retry.
                                dialog.setCancelable(true);
                                ToolsUtil.makeToast(context, "对方尚未开通彩铃功能，无法赠送");
                                ok.setText("确定");
                                ok.setClickable(true);
                            }
                        });
                    } else if (ToolsUtil.isStringNullOrEmpty(result.getResCode())) {
                        // 赠送彩铃失败
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                dialog.setCancelable(true);
                                ToolsUtil.makeToast(context, "赠送彩铃失败，系统繁忙");
                                ok.setText("确定");
                                ok.setClickable(true);
                            }
                        });
                    } else {
                        // 赠送彩铃失败
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                dialog.setCancelable(true);
                                ToolsUtil.makeToast(context, "赠送彩铃失败（" + result.getResMsg() + "）");
                                ok.setText("确定");
                                ok.setClickable(true);
                            }
                        });
                    }
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "用户已取消赠送");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * 查询彩铃包是否开通
     */
    private void queryRingtonePkgCM() {
        // Sends the caller's token and the IMSI for their mobile as headers. A reply whose code is
        // 'S001' goes on to giftRingtone; any other code shows the refusal in tips instead of a
        // toast.
        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", userInfo.getToken()));
        listHeader.add(new BasicHeader("imsi", String.valueOf(util.getIMSI(userInfo.getMobile()))));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("mobile", phone);
        // An errorNo of 0 in onFailure is shown as a network problem and any other number as a
        // query failure; each HTTP callback below makes the same split.
        finalHttp.post("http://api.ringapp.example/service/mobileRing/isPKG", headers, new AjaxParams(), null, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                LogUtil.error("queryRingtonePkgCM onSuccess=" + t);
                String code;
                try {
                    // A body that is not JSON or lacks 'code' lands in the catch and ends the flow
                    // with a failure toast.
                    JSONObject jsonObject = new JSONObject(t);
                    code = jsonObject.getString("code");
                } catch (JSONException e) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "查询用户信息失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                    return;
                }

                if ("S001".equals(code)) {
                    LogUtil.error("已开通彩铃功能");
                    // Called straight from the callback; giftRingtone posts its own label change
                    // through handler.
                    giftRingtone();
                } else {
                    LogUtil.error("尚未开通彩铃功能");
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            // Uses name when set, else a generic word for the recipient; the text
                            // stays until the next edit hides tips.
                            tips.setText((ToolsUtil.isStringNullOrEmpty(name) ? "对方" : name) + "尚未开通彩铃功能，暂时无法赠送");
                            tips.setVisibility(View.VISIBLE);
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, final String strMsg) {
                LogUtil.error("queryRingtonePkgCM onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "查询用户信息失败");
                        }
                        ok.setText("确定");
                        ok.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Type 2 has no prior check, so the gift is sent at once.
     */
    private void queryRingtonePkgCT() {
        giftRingtone();
    }

    @SuppressWarnings("unused")
    private void queryRingtoneIsFullCM() {
        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", userInfo.getToken()));
        listHeader.add(new BasicHeader("imsi", String.valueOf(util.getIMSI(userInfo.getMobile()))));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);

        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("mobile", phone);
        finalHttp.post("http://api.ringapp.example/service", null, new AjaxParams(), null, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                LogUtil.error("queryRingtoneIsFull onSuccess=" + t);
                String code;
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    code = jsonObject.getString("code");
                    String message = jsonObject.getString("message");
                } catch (JSONException e) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "查询彩铃信息失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                    return;
                }

                if ("S001".equals(code)) {
                    giftRingtone();
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "查询彩铃信息失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, final String strMsg) {
                LogUtil.error("queryRingtoneIsFullCM onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "查询彩铃信息失败");
                        }
                        ok.setText("确定");
                        ok.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Second routing step by userType: type 0 posts the form gift and type 2 the type-2 gift; type
     * 1 and other values send nothing.
     */
    private void giftRingtone() {
        switch (userType) {
            case 0:
                giftRingtoneCM();
                break;

            case 1:
                break;

            case 2:
                giftRingtoneCT();
                break;

            default:
                break;
        }
    }

    @SuppressWarnings("unused")
    private void giftRingtoneCM_new() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ok.setText("赠送中...");
            }
        });

        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", userInfo.getToken()));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("mobile", phone);
        ajaxParams.put("musicId", musicInfo.getChinaMobile());
        finalHttp.post("http://192.168.1.101:80/service/chinamobile/giveRing", headers, ajaxParams, null, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                LogUtil.error("giftRingtoneCM onSuccess=" + t);
                String code;
                // Declared final so the Runnable below can read it; it is only used after a
                // successful parse, since the catch returns.
                final String message;
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    code = jsonObject.getString("code");
                    // getString throws when 'message' is missing, so a reply with a code but no
                    // message is handled as a parse failure, even when the code is 'S001'.
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    LogUtil.error(e.getMessage());
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                    return;
                }

                if ("S001".equals(code)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ToolsUtil.makeToast(context, "赠送彩铃成功");
                            dialog.dismiss();
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, message);
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, final String strMsg) {
                LogUtil.error("giftRingtoneCM onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                        }
                        ok.setText("确定");
                        ok.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Posts the gift as the form fields mobile and musicId, with token and IMSI headers. A reply
     * code of 'S001' dismisses the dialog; any other code shows the reply's message and re-enables
     * ok.
     */
    private void giftRingtoneCM() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ok.setText("赠送中...");
            }
        });

        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", userInfo.getToken()));
        // The IMSI is converted with String.valueOf, so the header gets text whatever type getIMSI
        // returns.
        listHeader.add(new BasicHeader("imsi", String.valueOf(util.getIMSI(userInfo.getMobile()))));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("mobile", phone);
        ajaxParams.put("musicId", musicInfo.getChinaMobile());
        LogUtil.error("执行赠送");
        finalHttp.post("http://api.ringapp.example/service/mobileRing/giveRing", headers, ajaxParams, null, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                LogUtil.error("giftRingtoneCM onSuccess=" + t);
                String code;
                final String message;
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    code = jsonObject.getString("code");
                    // A missing 'message' key also throws here, so success needs both keys
                    // present.
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                    return;
                }

                if ("S001".equals(code)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ToolsUtil.makeToast(context, "赠送彩铃成功");
                            dialog.dismiss();
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, message);
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, final String strMsg) {
                LogUtil.error("giftRingtoneCM onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                        }
                        ok.setText("确定");
                        ok.setClickable(true);
                    }
                });
            }
        });
    }

    /**
     * Type-2 gift: sends toMobile and ringId, where ringId is the type-2 song id from musicInfo,
     * with only the token header; the outcomes follow giftRingtoneCM.
     */
    private void giftRingtoneCT() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                ok.setText("赠送中...");
            }
        });
        List<Header> listHeader = new ArrayList<Header>();
        listHeader.add(new BasicHeader("token", userInfo.getToken()));
        Header[] headers = new Header[listHeader.size()];
        listHeader.toArray(headers);
        AjaxParams ajaxParams = new AjaxParams();
        ajaxParams.put("toMobile", phone);
        ajaxParams.put("ringId", musicInfo.getChinaTelecom());
        finalHttp.post("http://api.ringapp.example/service/ring/giveRing2", headers, ajaxParams, null, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String t) {
                LogUtil.error("giftRingtoneCT onSuccess=" + t);
                String code;
                final String message;
                try {
                    JSONObject jsonObject = new JSONObject(t);
                    code = jsonObject.getString("code");
                    message = jsonObject.getString("message");
                } catch (JSONException e) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                    return;
                }
                // Only 'S001' counts as success; any other code toasts the server's message and
                // re-enables ok for a retry.
                if ("S001".equals(code)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ToolsUtil.makeToast(context, "赠送彩铃成功");
                            dialog.dismiss();
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            dialog.setCancelable(true);
                            ToolsUtil.makeToast(context, message);
                            ok.setText("确定");
                            ok.setClickable(true);
                        }
                    });
                }
            }

            @Override
            public void onFailure(String s, int errorNo, final String strMsg) {
                LogUtil.error("giftRingtoneCT onFailure=" + strMsg + " (" + errorNo + ")");
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(context, "网络好像不太给力哦");
                        } else {
                            ToolsUtil.makeToast(context, "赠送彩铃失败");
                        }
                        ok.setText("确定");
                        ok.setClickable(true);
                    }
                });
            }
        });
    }

}
