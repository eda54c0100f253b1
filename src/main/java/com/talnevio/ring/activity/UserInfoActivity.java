/*
 * Shows and edits the signed-in user's account screen: head image, nickname, masked phone number
 * and carrier, with a mini player bar that can replace the title. onCreate wires the views and
 * click listeners, registers a receiver for nickname and playback broadcasts, and then fills the
 * fields through getUserData. Head-image and nickname changes go through dialogs created on
 * demand. The photo dialog reports back through MyHandler, which also handles login results and
 * re-runs getUserData. The global UserConstants user info is the shared state: getUserData reads
 * it, and the receiver and handler write changes back into it.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.UserHelper;
import com.talnevio.ring.dialog.ChangeNicknameDialog;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.TakePhotoDialog;
import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;

/**
 * @ClassName: UserInfoActivity
 * @Description: 用户信息界面
 */
public class UserInfoActivity extends ParentActivity {

    private TextView titleText;
    private RelativeLayout titlePlayerParent;
    private PlayButton titleButtonPlay;
    private TextView titleName;
    private TextView titleAuthor;

    /**
     * Both stay null until the matching row is tapped while logged in, so the save button and
     * onActivityResult skip any dialog the user never opened.
     */
    private TakePhotoDialog photoDialog;
    private ChangeNicknameDialog nicknameDialog;

    private ImageUtilForNative imageUtilForNative;
    private ImageManager manager;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy; the filter lists the five
     * actions the receiver branches on.
     */
    private UserHeadImgReceiver receiver;
    private IntentFilter filter;

    /**
     * Handed to TakePhotoDialog so that upload results come back to MyHandler.
     */
    private MyHandler handler;
    private CircleImageView userHeadImg;
    private TextView nickname;
    private TextView tvChange;
    private TextView phone;
    private TextView carrieroperator;
    private String path;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        initObj(this);

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("帐号编辑");
        ((TextView) findViewById(R.id.titleText2)).setText("帐号编辑");
        ((TextView) findViewById(R.id.tvBack)).setText("用户");
        // Back closes the screen through ScreenManager.popActivity; onDestroy later only drops it
        // from the manager without finishing.
        findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenManager.popActivity(UserInfoActivity.this);
            }
        });
        // Save acts only on dialogs that exist, sending the nickname as it is currently shown;
        // with neither dialog opened, the tap does nothing.
        findViewById(R.id.save_userinfo).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 调用修改头像
                        if (photoDialog != null) {
                            photoDialog.getALIYUN(path);
                        }
                        // 调用修改昵称
                        if (nicknameDialog != null) {
                            nicknameDialog.changeNickname(nickname.getText()
                                    .toString());
                        }
                    }
                });
        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);

        // The playing activity is read before destroyPlaying, so the global stop broadcast names
        // the activity that owned the playback. The final stopPlaying broadcast also reaches this
        // screen's own receiver, which hides the player bar.
        titleButtonPlay.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(UserInfoActivity.this,
                        "use_global_playing_button");
                TalneVioStatistics.onEvent("暂停");
                Intent intent = new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants
                        .getPlayer(UserInfoActivity.this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(UserInfoActivity.this)
                        .destroyPlaying();
                sendBroadcast(new Intent("com.talnevio.stopPlaying"));
            }
        });

        // The player bar replaces the title only while the shared player is neither stopped nor in
        // error. PLAYING calls start and then prepared, the same two steps the receiver applies
        // across startBuffering and startPlaying. BUFFERING stops after start, and any other state
        // leaves the button just reset.
        if (UserConstants.getPlayer(UserInfoActivity.this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(UserInfoActivity.this)
                        .getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            // An empty name or author falls back to placeholder labels, the same rule the receiver
            // applies for startBuffering.
            String nameStr = UserConstants.getPlayer(UserInfoActivity.this)
                    .getMusicName();
            titleName
                    .setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲"
                            : nameStr);
            String authorStr = UserConstants.getPlayer(UserInfoActivity.this)
                    .getAuthor();
            titleAuthor
                    .setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名"
                            : authorStr);
            titleButtonPlay.reset();
            switch (UserConstants.getPlayer(UserInfoActivity.this)
                    .getPlayState()) {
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
        // Created before the listeners below and before getUserData runs at the end of onCreate.
        // getUserData needs manager and imageUtilForNative, and the head-image listener passes the
        // handler to TakePhotoDialog.
        manager = ImageManager.from(this, false);
        imageUtilForNative = ImageUtilForNative.from(this);
        handler = new MyHandler(this);

        userHeadImg = (CircleImageView) findViewById(R.id.userHeadImg);
        nickname = (TextView) findViewById(R.id.nickname);
        tvChange = (TextView) findViewById(R.id.tvChange);
        phone = (TextView) findViewById(R.id.phone);
        carrieroperator = (TextView) findViewById(R.id.carrieroperator);
        // Both change rows require a logged-in user. Otherwise they only show a toast and leave
        // the dialog fields untouched. Each tap builds a fresh dialog that replaces any earlier
        // one.
        findViewById(R.id.changeHeadImg).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (UserConstants.getUserInfo() != null) {
                            MobclickAgent.onEvent(UserInfoActivity.this,
                                    "change_user_head_img_request");
                            TalneVioStatistics.onEvent("上传头像", "触发");
                            photoDialog = new TakePhotoDialog(
                                    UserInfoActivity.this, userHeadImg, handler);
                            photoDialog.buildDialog();
                        } else {
                            ToolsUtil
                                    .makeToast(UserInfoActivity.this, "您还未登录，请先登录");
                        }
                    }
                });
        findViewById(R.id.changeNickname).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (UserConstants.getUserInfo() != null) {
                            nicknameDialog = new ChangeNicknameDialog(
                                    UserInfoActivity.this);
                            nicknameDialog.buildDialog();
                        } else {
                            ToolsUtil
                                    .makeToast(UserInfoActivity.this, "您还未登录，请先登录");
                        }
                    }
                });
        receiver = new UserHeadImgReceiver();
        filter = new IntentFilter();
        filter.addAction("com.talnevio.changeNicknameSuccess");
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        // The flagged overload is available from API 33. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app, and earlier versions fall back to the unflagged call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        getUserData();

    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate. The activity is then removed from
        // ScreenManager's stack without finish, since it is already being destroyed.
        unregisterReceiver(receiver);
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }

    /**
     * Camera or gallery results are forwarded to the photo dialog, which exists only once the
     * head-image row has been tapped; without it the codes are only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.error("requestCode=" + requestCode);
        LogUtil.error("resultCode=" + resultCode);
        if (photoDialog != null) {
            photoDialog.result(requestCode, resultCode, data);
        }
    }

    /**
     * Fills the profile views from the global user info; MyHandler runs it again after a login. A
     * non-empty head image address loads through ImageManager, with the default drawable passed
     * for both fallback images. Otherwise the default is shown straight from resources.
     */
    private void getUserData() {
        if (UserConstants.getUserInfo() != null) {
            if (!ToolsUtil
                    .isStringNullOrEmpty(UserConstants.getUserInfo()
                            .getHeadImg())) {
                manager.displayImage(userHeadImg,
                        UserConstants.getUserInfo().getHeadImg(),
                        R.drawable.default_user_head,
                        R.drawable.default_user_head);
            } else {
                imageUtilForNative.displayFromResource(userHeadImg,
                        R.drawable.default_user_head);
            }

            // An empty nickname shows a prompt and labels the action 设置; otherwise the action
            // reads 更改.
            if (ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo()
                    .getNickname())) {
                nickname.setText("您还没有昵称，赶快去设置");
                tvChange.setText("设置");
            } else {
                nickname.setText(UserConstants.getUserInfo().getNickname());
                tvChange.setText("更改");
            }
            // Masks the middle digits by keeping characters 0 to 2 and 7 to 10, so 12345678901
            // shows as 123****8901. The mobile string must hold at least 11 characters.
            phone.setText(UserConstants.getUserInfo().getMobile()
                    .substring(0, 3)
                    + "****"
                    + UserConstants.getUserInfo().getMobile()
                            .substring(7, 11));
            // Carrier codes 0, 1 and 2 each map to a fixed carrier label; any other return value
            // shows the unknown-carrier label.
            switch (ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo()
                    .getMobile())) {
            case 0:
                carrieroperator.setText("中国移动");
                break;
            case 1:
                carrieroperator.setText("中国联通");
                break;
            case 2:
                carrieroperator.setText("中国电信");
                break;
            default:
                carrieroperator.setText("未知运营商");
                break;
            }
            carrieroperator.setVisibility(View.VISIBLE);
        } else {
            // When logged out, both text fields show a logged-out message and the carrier row is
            // hidden; tvChange keeps whatever text it already had.
            userHeadImg.setImageResource(R.drawable.default_user_head);
            nickname.setText("您还未登录");
            phone.setText("您还未登录");
            carrieroperator.setVisibility(View.GONE);
        }
    }

    /**
     * Handles one nickname action, followed by an else-if chain of four playback actions. The
     * nickname check is separate, so it runs regardless of the playback branches.
     */
    private class UserHeadImgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The new nickname updates the view, the global user info and, through UserHelper, the
            // stored user record; the action label becomes 更换.
            if ("com.talnevio.changeNicknameSuccess"
                    .equals(intent.getAction())) {
                String nn = intent.getStringExtra("nickname");
                nickname.setText(nn);
                tvChange.setText("更换");

                UserInfo info = UserConstants.getUserInfo();
                info.setNickname(nn);
                UserConstants.setUserInfo(info);

                UserHelper helper = new UserHelper(UserInfoActivity.this);
                helper.update(info);
            }
            // Buffering switches the title area to the player bar with the broadcast's song
            // details and restarts the button from its reset state.
            if ("com.talnevio.startBuffering".equals(intent.getAction())) {
                titleText.setVisibility(View.GONE);
                titlePlayerParent.setVisibility(View.VISIBLE);
                String nameStr = intent.getStringExtra("titleName");
                titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲"
                        : nameStr);
                String authorStr = intent.getStringExtra("titleAuthor");
                titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名"
                        : authorStr);
                titleButtonPlay.reset();
                titleButtonPlay.start();
            } else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
                titleButtonPlay.prepared();
            } else if ("com.talnevio.updateProgress".equals(intent.getAction())) {
                // A missing extra yields -1, which the 0 to 100 check discards along with any
                // out-of-range value.
                int progress = intent.getIntExtra("progress", -1);
                if (progress >= 0 && progress <= 100) {
                    titleButtonPlay.cusview.setProgress(progress);
                }
            } else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {
                // Stopping restores the plain title and resets the button, undoing what
                // startBuffering set up.
                titlePlayerParent.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                titleButtonPlay.reset();
            }
        }

    }

    /**
     * Static, with a weak reference, so pending messages do not keep a destroyed activity alive;
     * messages that arrive after the activity is collected are dropped.
     */
    static class MyHandler extends Handler {

        private WeakReference<UserInfoActivity> reference;

        public MyHandler(UserInfoActivity activity) {
            reference = new WeakReference<UserInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            UserInfoActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            // msg.obj carries the uploaded head image address. It is written into the global user
            // info and displayed immediately with the same default drawables used by getUserData.
            case 100200:
                if (msg.obj.toString() != null) {
                    MobclickAgent.onEvent(activity,
                            "change_user_head_img_success");
                    TalneVioStatistics.onEvent("上传头像", "成功");
                    UserInfo info = UserConstants.getUserInfo();
                    info.setHeadImg(msg.obj.toString());
                    UserConstants.setUserInfo(info);
                    activity.manager.displayImage(activity.userHeadImg,
                            msg.obj.toString(), R.drawable.default_user_head,
                            R.drawable.default_user_head);
                }
                break;

            // Once login completes, other screens learn of it through the userLogin broadcast. The
            // push service is started with an explicit package, so the intent resolves only within
            // this app, and the profile views are refilled.
            case 100020:
                ToolsUtil.makeToast(activity, "登录成功");

                activity.sendBroadcast(new Intent("com.talnevio.userLogin"));

                Intent intent = new Intent("com.talnevio.pushService");
                intent.setPackage(activity.getPackageName());
                activity.startService(intent);

                activity.getUserData();
                break;

            // Opens a login dialog that is given this handler, so the dialog can post its result
            // back here.
            case 100131:
                LoginDialog dialog = new LoginDialog(activity, this);
                dialog.buildDialog();
                break;

            default:
                break;
            }
        }

    }
}
