/*
 * Shows the downloaded ringtones in a list, with a title-bar mini player, a batch mode for
 * deleting or collecting checked rows, and live download progress on visible rows. onCreate wires
 * views and listeners and registers a receiver for playback broadcasts. It then calls getData,
 * which fills the shared data list from DownloadList and posts message 100000 so MyHandler updates
 * the count, the empty-state views and the playing row. The adapter and the dialogs are handed the
 * same MyHandler, whose coded messages update rows in place or run deletion, login follow-up and
 * reloads. Batch collection tallies results through the collectionSuccess, collectionFail and
 * collectionIsCollected callbacks until they reach the checked total.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.adapter.DownloadManagerAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.dialog.DeleteDialog;
import com.talnevio.ring.dialog.LoginDialog;
import com.talnevio.ring.dialog.MessageDialog;
import com.talnevio.ring.dialog.OneKeyLoginDialog;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.service.DownloadThread;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The list, the selection flags and the collection tally are shared between the view listeners,
 * MyHandler and the public methods below, which let other objects read batch-mode state and report
 * collection results.
 */
public class DownloadManagerActivity extends ParentActivity {

    // UI
    private LinearLayout noResourcesFound;
    private TextView titleText;
    private TextView downloadCount;
    private TextView batchManagement;
    private TextView exitBatchManagement;
    private LinearLayout batchManagementFunc;
    private RelativeLayout batchManagementMenu;
    private TextView batchManagementSelectAll;
    private LinearLayout batchManagementDelete;
    private ImageView batchManagementIvDelete;
    private TextView batchManagementTvDelete;
    private LinearLayout batchManagementCollection;
    private ImageView batchManagementIvCollection;
    private TextView batchManagementTvCollection;

    // 邦定的列表
    private List<DownloadRingtone> data;
    /**
     * Backing list shared with the adapter. deleteItem removes entries from it directly, and
     * message 100193 clears it before getData refills it.
     */
    private ListView listView;
    private DownloadManagerAdapter adapter;
    /**
     * Holds the activity only through a weak reference, so messages still queued after the
     * activity is gone are dropped instead of touching views.
     */
    private MyHandler handler;

    private Animation rotate;
    private ImageView progressImg;
    private TextView progressTitle;

    private Animation menuInHorizontal;
    private Animation menuOutHorizontal;
    private Animation menuInVertical;
    private Animation menuOutVertical;
    /**
     * True while batch mode is on; the back key handler and isMultiChoice() read it, and
     * deleteItems clears it once the list is empty.
     */
    private boolean isMultiChoice = false;

    // Ringtone DB
    private RingtoneHelper2 helper;
    private TextView refresh;
    private DeleteDialog deleteDialog;
    /**
     * Tally for one batch collection: count is the checked total, the next three grow by one per
     * reported result, and collectionCheck resets all four once they add up to count.
     */
    private int count;
    private int success;
    private int failure;
    private int isCollected;

    /**
     * Set when collecting first needs a login, so message 100020 can repeat the collection click
     * after login, while 100022 drops the pending request.
     */
    private boolean isBatchManagementCollectionView = false;

    private RelativeLayout listViewParent;
    private BroadcastReceiver receiver;

    private TextView titleName, titleAuthor;
    private PlayButton titleButtonPlay;
    private RelativeLayout titlePlayerParent;
    /**
     * Kept true only while the adapter's playing position lies within the visible rows; the scroll
     * listener updates it and getUpdateUI exposes it.
     */
    private boolean updateUI = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);

        MobclickAgent.onEvent(this, "enter_download_manager_activity");
        TalneVioStatistics.onEvent("用户", "下载");

        initObj(this);

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("下载");

        ((TextView) findViewById(R.id.titleText2)).setText("下载");

        ((TextView) findViewById(R.id.tvBack)).setText("用户");
        // Back arrow leaves through ScreenManager rather than calling finish directly.
        findViewById(R.id.backButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ScreenManager.popActivity(DownloadManagerActivity.this);
                    }
                });

        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);
        titleButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(DownloadManagerActivity.this,
                        "use_global_playing_button");
                TalneVioStatistics.onEvent("暂停");

                // Tells every open screen which one started playback, so only that screen resets
                // its rows in its own receiver; the shared player is then destroyed.
                Intent i = new Intent("com.talnevio.globalStopPlaying");
                i.putExtra("playingActivity",
                        UserConstants.getPlayer(DownloadManagerActivity.this)
                                .getPlayingActivity());
                sendBroadcast(i);
                UserConstants.getPlayer(DownloadManagerActivity.this)
                        .destroyPlaying();
            }
        });

        // Show the title player while something is buffering or playing
        if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            titleName
                    .setText(ToolsUtil.isStringNullOrEmpty(UserConstants
                            .getPlayer(this).getMusicName()) ? "未知歌曲"
                            : UserConstants.getPlayer(this).getMusicName());
            titleAuthor
                    .setText(ToolsUtil.isStringNullOrEmpty(UserConstants
                            .getPlayer(this).getAuthor()) ? "佚名"
                            : UserConstants.getPlayer(this).getAuthor());
            // Reset, then start, then prepared mirrors the broadcast order handled by the receiver
            // below: a playing track gets both calls, a buffering one only start.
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

        // The spinner keeps turning until message 100000 hides it after the list has loaded.
        rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        progressImg = (ImageView) findViewById(R.id.progress_img);
        progressTitle = (TextView) findViewById(R.id.progress_title);
        progressImg.startAnimation(rotate);

        helper = new RingtoneHelper2(this);
        deleteDialog = new DeleteDialog(this);

        menuInHorizontal = AnimationUtils.loadAnimation(this,
                R.anim.menu_translate_in_1);
        menuOutHorizontal = AnimationUtils.loadAnimation(this,
                R.anim.menu_translate_out_1);
        menuInVertical = AnimationUtils.loadAnimation(this,
                R.anim.menu_translate_in_2);
        menuOutVertical = AnimationUtils.loadAnimation(this,
                R.anim.menu_translate_out_2);

        noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
        refresh = (TextView) findViewById(R.id.nrf_refresh);
        refresh.setTextColor(Color.parseColor("#FF4742"));
        refresh.setText("去推荐看看");
        refresh.setBackgroundResource(R.drawable.button_press_1);
        // Empty-state button: broadcasts a switch to tab index 0 with ring-box index 0, then
        // closes this screen.
        refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.talnevio.tabLayoutChangeByIndex");
                intent.putExtra("index", 0);
                intent.putExtra("ringBoxIndex", 0);
                sendBroadcast(intent);

                ScreenManager.popActivity(DownloadManagerActivity.this);
            }
        });

        downloadCount = (TextView) findViewById(R.id.downloadCount);
        batchManagement = (TextView) findViewById(R.id.batchManagement);

        batchManagementFunc = (LinearLayout) findViewById(R.id.batchManagementFunc);
        exitBatchManagement = (TextView) findViewById(R.id.exitBatchManagement);
        exitBatchManagement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exitMultiChoiceMode();
            }
        });
        batchManagement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Batch mode is refused on an empty list, and also while any item is in state 1,
                // so the check boxes never cover a download that is still running.
                if (data.size() == 0) {
                    ToolsUtil.makeToast(DownloadManagerActivity.this,
                            "列表为空，无法进入批量管理模式");
                } else {
                    boolean b = false;
                    for (DownloadRingtone ringtone : data) {
                        // state 1: still downloading
                        if (ringtone.getState() == 1) {
                            b = true;
                            break;
                        }
                    }
                    if (b) {
                        ToolsUtil.makeToast(DownloadManagerActivity.this,
                                "有歌曲正在下载，暂不能进入批量管理模式");
                    } else {
                        startMultiChoiceMode();
                    }
                }
            }
        });

        batchManagementMenu = (RelativeLayout) findViewById(R.id.batchManagementMenu);
        batchManagementSelectAll = (TextView) findViewById(R.id.batchManagementSelectAll);
        batchManagementDelete = (LinearLayout) findViewById(R.id.batchManagementDelete);
        batchManagementIvDelete = (ImageView) findViewById(R.id.batchManagementIvDelete);
        batchManagementTvDelete = (TextView) findViewById(R.id.batchManagementTvDelete);
        batchManagementCollection = (LinearLayout) findViewById(R.id.batchManagementCollection);
        batchManagementIvCollection = (ImageView) findViewById(R.id.batchManagementIvCollection);
        batchManagementTvCollection = (TextView) findViewById(R.id.batchManagementTvCollection);
        batchManagementSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's own text doubles as its state: "全选" means the next click checks
                // every row; any other text means it clears every row.
                if ("全选".equals(batchManagementSelectAll.getText().toString())) {
                    for (int i = 0; i < adapter.getIsCheck().length; i++) {
                        adapter.getIsCheck()[i] = true;
                    }
                    // The checked count is kept in step with the array, because the delete prompt
                    // and addCollections both read getCheckedNum.
                    adapter.setCheckedNum(adapter.getIsCheck().length);
                    adapter.disableHeadImgRefresh();
                    adapter.notifyDataSetChanged();

                    // Enables or greys out the delete and collect buttons, and flips the button
                    // text for the next click.
                    selectNothing(false);
                    setSelectAllChecked(true);
                } else {
                    for (int i = 0; i < adapter.getIsCheck().length; i++) {
                        adapter.getIsCheck()[i] = false;
                    }
                    adapter.setCheckedNum(0);
                    adapter.disableHeadImgRefresh();
                    adapter.notifyDataSetChanged();

                    selectNothing(true);
                    setSelectAllChecked(false);
                }
            }
        });
        batchManagementDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The handler is passed so the dialog can post back to MyHandler, where case
                // 100010 runs deleteItems.
                MessageDialog dialog = new MessageDialog(
                        DownloadManagerActivity.this, handler, null, 0);
                dialog.buildDialog("删除确认", "确定删除这 " + adapter.getCheckedNum() + " 项吗？", 0, null);
            }
        });
        batchManagementCollection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no logged-in user a login dialog is opened and the pending flag is set;
                // with a user, the checked rows are collected at once.
                if (UserConstants.getUserInfo() == null) {
                    // Channel check: one-key login only for channel 00000000100
                    if ("0000000009".equals("00000000100")) {
                        OneKeyLoginDialog dialog = new OneKeyLoginDialog(
                                DownloadManagerActivity.this, handler);
                        dialog.build(true);
                    } else {
                        LoginDialog loginDialog = new LoginDialog(
                                DownloadManagerActivity.this, handler);
                        loginDialog.buildDialog();
                    }
                    isBatchManagementCollectionView = true;
                } else {
                    addCollections();
                }
            }
        });

        // Built before the adapter, which receives it as a constructor argument. The listeners
        // above read the field only when clicked, so they see this value too.
        handler = new MyHandler(this);

        data = new ArrayList<DownloadRingtone>();
        listViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new DownloadManagerAdapter(this, data, handler);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // updateUI is true only when the list is non-empty and the playing position is
                // between the first and last visible rows. For example, with rows 3 to 9 visible,
                // a playing position of 12 sets it false.
                if (data.size() != 0
                        && adapter.getPlayingPosition() >= listView
                        .getFirstVisiblePosition()
                        && adapter.getPlayingPosition() <= listView
                        .getLastVisiblePosition()) {
                    updateUI = true;
                } else {
                    updateUI = false;
                }
            }
        });

        // Keeps the title mini player in step with playback broadcasts sent by any screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.talnevio.startBuffering".equals(intent
                        .getAction())) {
                    titleText.setVisibility(View.GONE);
                    titlePlayerParent.setVisibility(View.VISIBLE);
                    titleName
                            .setText(ToolsUtil.isStringNullOrEmpty(intent
                                    .getStringExtra("titleName")) ? "未知歌曲"
                                    : intent.getStringExtra("titleName"));
                    titleAuthor
                            .setText(ToolsUtil.isStringNullOrEmpty(intent
                                    .getStringExtra("titleAuthor")) ? "佚名"
                                    : intent.getStringExtra("titleAuthor"));
                    titleButtonPlay.reset();
                    titleButtonPlay.start();
                } else if ("com.talnevio.startPlaying".equals(intent
                        .getAction())) {
                    titleButtonPlay.prepared();
                } else if ("com.talnevio.updateProgress"
                        .equals(intent.getAction())) {
                    // The default of -1 fails the 0..100 range check, so an intent without a
                    // progress extra leaves the bar unchanged.
                    int progress = intent.getIntExtra("progress", -1);
                    if (progress >= 0 && progress <= 100) {
                        titleButtonPlay.cusview.setProgress(progress);
                    }
                } else if ("com.talnevio.stopPlaying".equals(intent
                        .getAction())) {
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                } else if ("com.talnevio.globalStopPlaying"
                        .equals(intent.getAction())) {
                    // 7: playback was started from this activity
                    if (7 == intent
                            .getIntExtra("playingActivity", -1)) {
                        // Only when this screen started playback does it clear its playing row and
                        // any open row menu.
                        adapter.lastPlayingHolderReset();
                        adapter.lastMenuOpenedHolderReset();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        filter.addAction("com.talnevio.globalStopPlaying");
        // Registered for the whole lifetime of the activity and unregistered in onDestroy.
        registerReceiver(receiver, filter);

        // Runs last because the message it posts uses the handler, the adapter and the views set
        // up above.
        getData();
    }

    /**
     * Appends every entry from DownloadList, reverses their order, and defers the UI update to
     * message 100000 on the handler's looper. Callers that reload must clear data first, or
     * entries are appended twice.
     */
    private void getData() {
        data.addAll(DownloadList.getAllDownload());
        Collections.reverse(data);
        handler.sendEmptyMessage(100000);
    }

    @Override
    protected void onDestroy() {
        // Stops the adapter's download threads before the receiver is removed and the screen is
        // taken off the ScreenManager stack.
        adapter.destroyAllDownloadThreads();
        unregisterReceiver(receiver);
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }

    /**
     * Enters batch mode. Playback started from this screen (playing activity 7) is stopped first
     * by clicking the title button, which broadcasts the global stop and destroys the player.
     */
    public void startMultiChoiceMode() {
        isMultiChoice = true;

        if (7 == UserConstants
                .getPlayer(this).getPlayingActivity()
                && UserConstants.getPlayer(this).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
            titleButtonPlay.performClick();
        }

        // menuOutHorizontal is shared with exitMultiChoiceMode, so its end listener is replaced on
        // every switch to chain in the right view: here the batch function bar slides in once the
        // batch button has slid out.
        menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                batchManagementFunc.setVisibility(View.VISIBLE);
                batchManagementFunc.startAnimation(menuInHorizontal);
            }
        });
        menuInVertical.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The vertical menu is made visible only when its slide-in ends.
                batchManagementMenu.setVisibility(View.VISIBLE);
            }
        });
        batchManagement.setVisibility(View.GONE);
        batchManagement.startAnimation(menuOutHorizontal);
        batchManagementMenu.startAnimation(menuInVertical);

        // Closes any open row menu, switches the adapter's mode flags and redraws every row for
        // selection.
        adapter.lastMenuOpenedHolderReset();
        adapter.setExitMode(false);
        adapter.setAnimationLoadCompletedFalse();
        adapter.setCreateIsCheck(true);
        adapter.disableHeadImgRefresh();
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves batch mode: the function bar and the menu are hidden with slide-out animations, and
     * the batch button slides back in once the shared horizontal animation ends.
     */
    private void exitMultiChoiceMode() {
        isMultiChoice = false;

        menuOutHorizontal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                batchManagement.setVisibility(View.VISIBLE);
                batchManagement.startAnimation(menuInHorizontal);
            }
        });
        batchManagementFunc.setVisibility(View.GONE);
        batchManagementFunc.startAnimation(menuOutHorizontal);
        batchManagementMenu.setVisibility(View.GONE);
        batchManagementMenu.startAnimation(menuOutVertical);

        // Same adapter sequence as on entry, but with exit mode on, so the rows redraw without
        // selection.
        adapter.setExitMode(true);
        adapter.setAnimationLoadCompletedFalse();
        adapter.setCreateIsCheck(true);
        adapter.disableHeadImgRefresh();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean nkd = false;
        // In batch mode the back key only leaves that mode and is not passed to the superclass;
        // otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && isMultiChoice) {
            exitMultiChoiceMode();
        } else {
            nkd = super.onKeyDown(keyCode, event);
        }
        return nkd;
    }

    /**
     * Runs every coded message on the thread that built it. The activity is held weakly, and each
     * case reads its fields directly.
     */
    static class MyHandler extends Handler {
        private WeakReference<DownloadManagerActivity> reference;

        public MyHandler(DownloadManagerActivity activity) {
            this.reference = new WeakReference<DownloadManagerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadManagerActivity activity = reference.get();
            // The activity has already been collected, so the message is dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // download list loaded
                case 100000:
                    // deleteItem parses this exact format ("：" followed by the number and a space)
                    // to get the current count, so the two must change together.
                    activity.downloadCount.setText("下载铃声："
                            + activity.data.size() + " 首");

                    activity.progressImg.setVisibility(View.GONE);
                    activity.progressImg.clearAnimation();
                    activity.progressTitle.setVisibility(View.GONE);
                    activity.adapter.notifyDataSetChanged();

                    if (activity.data.size() == 0) {
                        activity.listViewParent.setVisibility(View.GONE);
                        activity.noResourcesFound.setVisibility(View.VISIBLE);
                    } else {
                        activity.noResourcesFound.setVisibility(View.GONE);
                        activity.listViewParent.setVisibility(View.VISIBLE);

                        // Finds the first row whose music id matches the shared player's track;
                        // position stays -1 if there is none.
                        int position = -1;
                        for (int i = 0; i < activity.data.size(); i++) {
                            if (activity.data.get(i).getMusicId()
                                    .equals(UserConstants.getPlayer(activity).getMusicId())) {
                                position = i;
                                break;
                            }
                        }
                        if (7 == UserConstants
                                .getPlayer(activity).getPlayingActivity()) {
                            if (position != -1) {
                                // Maps the player state to the adapter's row state: playing gives
                                // 2, buffering gives 1, anything else 0.
                                int state = 0;
                                switch (UserConstants.getPlayer(activity).getPlayState()) {
                                    case AudioTrackPlayer.PLAYSTATE_PLAYING:
                                        state = 2;
                                        break;
                                    case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                                        state = 1;
                                        break;
                                    default:
                                        break;
                                }
                                activity.adapter.setPlayingPosition(position,
                                        state);
                            }
                        }
                    }
                    break;
                // delete confirmed
                case 100010:
                    activity.deleteItems();
                    break;
                // login finished, resume pending collection
                case 100020:
                    if (activity.isBatchManagementCollectionView) {
                        activity.batchManagementCollection.performClick();
                        activity.isBatchManagementCollectionView = false;
                    }
                    break;
                case 100022:
                    activity.isBatchManagementCollectionView = false;
                    break;
                // show the regular login dialog
                case 100131:
                    LoginDialog loginDialog = new LoginDialog(activity, this);
                    loginDialog.buildDialog();
                    break;
                // download progress
                case 100190:
                    LogUtil.info("update=" + msg.arg2);
                    // msg.arg1 is a list position. It is used only if it lies inside data and
                    // inside the visible rows, so getChildAt gets a valid index. For example, with
                    // the first visible position 4 and arg1 6, child 2 is updated.
                    if (msg.arg1 >= 0
                            && msg.arg1 <= activity.data.size() - 1
                            && msg.arg1 <= activity.listView
                            .getLastVisiblePosition()
                            && msg.arg1 >= activity.listView
                            .getFirstVisiblePosition()) {
                        // getChildAt counts only on-screen children, so the offset of the first
                        // visible position is subtracted.
                        View view = activity.listView.getChildAt(msg.arg1
                                - activity.listView.getFirstVisiblePosition());
                        TextView detail = (TextView) view
                                .findViewById(R.id.name);
                        detail.setText("下载中："
                                + activity.adapter
                                .getFileSizeString(((DownloadRingtone) msg.obj)
                                        .getCompleteSize())
                                + " / "
                                + activity.adapter
                                .getFileSizeString(((DownloadRingtone) msg.obj)
                                        .getSize()));
                        TextView state = (TextView) view
                                .findViewById(R.id.downloadState);
                        state.setText("取消下载");
                        state.setVisibility(View.VISIBLE);
                        ProgressBar progress = (ProgressBar) view
                                .findViewById(R.id.progress);
                        // msg.arg2 goes straight to the progress bar and is also the value logged
                        // above.
                        progress.setProgress(msg.arg2);
                        progress.setVisibility(View.VISIBLE);
                    }
                    break;
                // download complete
                case 100191:
                    if (msg.arg1 >= 0
                            && msg.arg1 <= activity.data.size() - 1
                            && msg.arg1 <= activity.listView
                            .getLastVisiblePosition()
                            && msg.arg1 >= activity.listView
                            .getFirstVisiblePosition()) {
                        View view = activity.listView.getChildAt(msg.arg1
                                - activity.listView.getFirstVisiblePosition());
                        TextView name = (TextView) view
                                .findViewById(R.id.name);
                        // On completion the author replaces the size text, and the cancel label
                        // and progress bar are hidden.
                        DownloadRingtone ringtone = (DownloadRingtone) msg.obj;
                        name.setText(ToolsUtil.isStringNullOrEmpty(ringtone
                                .getAuthor()) ? "未知作者" : ringtone.getAuthor());
                        view.findViewById(R.id.downloadState).setVisibility(
                                View.GONE);
                        view.findViewById(R.id.progress).setVisibility(
                                View.GONE);
                    }
                    break;
                // download failed
                case 100192:
                    // Same visibility check as the progress case; the row shows the partial size
                    // and a resume label.
                    if (msg.arg1 >= 0
                            && msg.arg1 <= activity.data.size() - 1
                            && msg.arg1 <= activity.listView
                            .getLastVisiblePosition()
                            && msg.arg1 >= activity.listView
                            .getFirstVisiblePosition()) {
                        View view = activity.listView.getChildAt(msg.arg1
                                - activity.listView.getFirstVisiblePosition());
                        TextView detail = (TextView) view
                                .findViewById(R.id.name);
                        detail.setText("下载失败："
                                + activity.adapter
                                .getFileSizeString(((DownloadRingtone) msg.obj)
                                        .getCompleteSize())
                                + " / "
                                + activity.adapter
                                .getFileSizeString(((DownloadRingtone) msg.obj)
                                        .getSize()));
                        TextView state = (TextView) view
                                .findViewById(R.id.downloadState);
                        state.setText("恢复下载");
                        state.setVisibility(View.VISIBLE);
                        ProgressBar progress = (ProgressBar) view
                                .findViewById(R.id.progress);
                        progress.setProgress(msg.arg2);
                        progress.setVisibility(View.VISIBLE);
                        // Stops the first download thread registered for this position, so a
                        // failed download does not keep running.
                        for (DownloadThread thread : activity.adapter
                                .getDownloadThreadList()) {
                            if (thread.getPosition() == msg.arg1) {
                                LogUtil.info("下载失败，停止线程");
                                thread.stopRunning();
                                break;
                            }
                        }
                    }
                    break;
                // reload list data
                case 100193:
                    // Clears first because getData only appends.
                    activity.data.clear();
                    activity.getData();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Walks the check array from the end so that the positions still to be visited keep pointing
     * at the same items. For example, with rows 1 and 3 checked out of 4, row 3 is removed first
     * and row 1 is unaffected.
     */
    private void deleteItems() {
        for (int i = adapter.getIsCheck().length - 1; i >= 0; i--) {
            if (adapter.getIsCheck()[i]) {
                deleteItem(data.get(i));
            }
        }

        // After deletion, nothing is checked, the action buttons are disabled and the adapter
        // rebuilds its check state.
        selectNothing(true);
        adapter.setCheckedNum(0);
        adapter.setCreateIsCheck(true);
        adapter.notifyDataSetChanged();
        if (data.size() == 0) {
            listViewParent.setVisibility(View.GONE);
            noResourcesFound.setVisibility(View.VISIBLE);
            isMultiChoice = false;
        }
        ToolsUtil.makeToast(DownloadManagerActivity.this, "删除完成");
    }

    /**
     * Returns false and changes nothing when the database delete fails; otherwise it updates the
     * count, the list, DownloadList and the file on disk.
     */
    public boolean deleteItem(DownloadRingtone model) {
        boolean b = true;
        // Reads the shown count back from its label. For example, "下载铃声：5 首" splits on "：" to "5
        // 首", then on a space to "5", and the label becomes 4.
        int count = Integer.parseInt(downloadCount.getText().toString()
                .split("：")[1].split(" ")[0]);
        adapter.lastMenuOpenedHolderReset();
        if (helper.deleteDownload(model)) {
            downloadCount.setText("下载铃声：" + (count - 1) + " 首");
            data.remove(model);
            DownloadList.removeAllDownload(model);
            // The item is removed from both DownloadList collections, except that removeDownload
            // is skipped when its state is 3.
            if (model.getState() != 3) {
                DownloadList.removeDownload(model);
            }
            // The file is deleted only when a path is set and the file exists; the result of
            // delete is not checked.
            if (!ToolsUtil.isStringNullOrEmpty(model.getPath())) {
                File file = new File(model.getPath());
                if (file.exists()) {
                    file.delete();
                }
            }
            // When the last item goes, the empty-state view is shown and batch mode is left.
            if (data.size() == 0) {
                listViewParent.setVisibility(View.GONE);
                noResourcesFound.setVisibility(View.VISIBLE);

                exitMultiChoiceMode();
            } else {
                noResourcesFound.setVisibility(View.GONE);
                listViewParent.setVisibility(View.VISIBLE);
            }
        } else {
            b = false;
        }
        return b;
    }

    /**
     * true greys out and disables the delete and collect buttons (nothing checked); false enables
     * them in the accent color.
     */
    public void selectNothing(boolean b) {
        if (b) {
            batchManagementDelete.setEnabled(false);
            batchManagementIvDelete
                    .setImageResource(R.drawable.item_music_delete_disabled);
            batchManagementTvDelete.setTextColor(Color.parseColor("#AAAAAA"));
            batchManagementCollection.setEnabled(false);
            batchManagementIvCollection
                    .setImageResource(R.drawable.item_music_collection_disabled);
            batchManagementTvCollection.setTextColor(Color
                    .parseColor("#AAAAAA"));
        } else {
            batchManagementDelete.setEnabled(true);
            batchManagementIvDelete
                    .setImageResource(R.drawable.item_music_delete_press);
            batchManagementTvDelete.setTextColor(Color.parseColor("#FF4742"));
            batchManagementCollection.setEnabled(true);
            batchManagementIvCollection
                    .setImageResource(R.drawable.item_music_collection_press);
            batchManagementTvCollection.setTextColor(Color
                    .parseColor("#FF4742"));
        }
    }

    public boolean isMultiChoice() {
        return isMultiChoice;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    /**
     * Sets the text that the select-all listener reads as its state: "全不选" after checking every
     * row, "全选" after clearing them.
     */
    public void setSelectAllChecked(boolean b) {
        if (b) {
            batchManagementSelectAll.setText("全不选");
        } else {
            batchManagementSelectAll.setText("全选");
        }
    }

    /**
     * Shows a progress dialog, resets the tally to the checked total, then asks the adapter to
     * collect each checked row. The dialog is dismissed in collectionCheck once all results are
     * counted.
     */
    private void addCollections() {
        deleteDialog.buildDialog("正在添加到收藏列表...");
        success = 0;
        failure = 0;
        isCollected = 0;
        count = adapter.getCheckedNum();
        for (int i = 0; i < adapter.getIsCheck().length; i++) {
            if (adapter.getIsCheck()[i]) {
                adapter.addCollection(i);
            }
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Finishes a batch once every checked item has reported. For example, with count 3, success 2,
     * isCollected 1 and failure 0, the toast reads "已添加 2 项到收藏列表，1 项已存在", and the tally is reset
     * to zero.
     */
    private void collectionCheck() {
        if (success + failure + isCollected == count) {
            deleteDialog.dismissDialog();
            adapter.notifyDataSetChanged();
            String s = "已添加 " + success + " 项到收藏列表";
            if (isCollected != 0) {
                s += "，" + isCollected + " 项已存在";
            }
            if (failure != 0) {
                s += "，" + failure + " 项收藏失败";
            }
            ToolsUtil.makeToast(this, s);
            success = 0;
            failure = 0;
            isCollected = 0;
            count = 0;
        }
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    /**
     * Counts one successful collection and checks whether the batch is complete.
     */
    public void collectionSuccess() {
        success += 1;
        collectionCheck();
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    /**
     * Counts one failed collection and checks whether the batch is complete.
     */
    public void collectionFail() {
        failure += 1;
        collectionCheck();
    }

    /**
     * Counts one item that was already collected and checks whether the batch is complete.
     */
    public void collectionIsCollected() {
        isCollected += 1;
        collectionCheck();
    }

    public boolean getUpdateUI() {
        return updateUI;
    }

    public void setUpdateUI(boolean updateUI) {
        this.updateUI = updateUI;
    }

    /**
     * Passes results of third-party login activities to the social SDK's SSO handler for this
     * request code, if it has one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = UserConstants.mController.getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
