/*
 * Shows a paged, pull-to-refresh list of music for one category, named by the "ringType" intent
 * extra and fetched from a server with POST requests. getData sends the encoded category name and
 * the current page. Its callback parses a code/message JSON reply, merges the decoded MusicInfo
 * items into the shared data list, and posts one of three message codes to MyHandler, which does
 * the UI work on the main thread. Pulling down sets page to 0 and downOrUpstate to 2, so the next
 * successful reply replaces the list; pulling up sets downOrUpstate to 1 and appends the next
 * page. A broadcast receiver mirrors the global player's state in a title-bar player, and that
 * player's button stops global playback. page, downOrUpstate and data are shared between the
 * listeners and the network callback, so the flags must be set before getData is called.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 某个分类的具体信息页面
 */
public class ClassifyDetailActivity extends ParentActivity implements PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Category title; it is hidden while the title-bar player is shown and shown again when
     * playback stops.
     */
    private TextView titleText;
    /**
     * Empty view with a refresh button, shown by message 100000 whenever data ends up empty.
     */
    private LinearLayout noResourcesFound;

    /**
     * Title-bar player block that takes titleText's place while the global player is buffering or
     * playing.
     */
    private RelativeLayout titlePlayerParent;
    private PlayButton titleButtonPlay;
    private TextView titleName;
    private TextView titleAuthor;

    /**
     * The spinner is started in onCreate and on retry, and it is hidden only by message 100000.
     */
    private ImageView progressImg;
    private Animation rotate;
    private TextView progressTitle;

    private PullToRefreshListView pullDownView;
    private ListView listView;
    private MusicAdapter adapter;
    /**
     * Backing list for the adapter: the network callback adds to and clears it, while the scroll
     * listener and MyHandler read it.
     */
    private List<MusicInfo> data;

    private RelativeLayout pullDownViewParent;

    /**
     * The category name from the intent; it is used for the title, the groupName request parameter
     * and statistics.
     */
    private String ringType;
    private BroadcastReceiver receiver;

    //当前页码，主要用于分页
    private int page = 0;
    // 下拉/上拉加载的状态，为1时为上拉加载，为2时为下拉加载
    private int downOrUpstate = 0;
    /**
     * True while the adapter's playing position lies inside the visible rows; the scroll listener
     * keeps it current and getUpdateUI exposes it.
     */
    private boolean updateUI = true;

    /**
     * Carries results from the network callback to the UI; it holds the activity only weakly.
     */
    private MyHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classify_detail);

        initObj(this);

        // May be null if the extra is absent; the title then falls back to "未知分类".
        ringType = getIntent().getStringExtra("ringType");

        // The encoded name is only an analytics label. UTF-8 is a required charset, so the
        // empty-string fallback is not reached in practice.
        String str = "";
        try {
            str = URLEncoder.encode(ringType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        MobclickAgent.onEvent(this, "search_of_classify_detail", str);
        // getRingType performs the same UTF-8 encoding for this statistics event.
        TalneVioStatistics.onEvent("点击", getRingType());

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(ToolsUtil.isStringNullOrEmpty(ringType) ? "未知分类" : ringType);

        ((TextView) findViewById(R.id.titleText2)).setText(titleText.getText().toString());
        ((TextView) findViewById(R.id.tvBack)).setText("分类");
        // Back leaves through ScreenManager so its activity stack stays in step with the back
        // stack.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScreenManager.popActivity(ClassifyDetailActivity.this);
            }
        });

        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);
        // Broadcasts a global stop that carries the current playing-activity value, so the screen
        // owning the playback can reset its rows, and then destroys playback itself.
        titleButtonPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(ClassifyDetailActivity.this, "use_global_playing_button");
                TalneVioStatistics.onEvent("暂停");
                Intent intent = new Intent("com.talnevio.globalStopPlaying");
                intent.putExtra("playingActivity", UserConstants.getPlayer(ClassifyDetailActivity.this).getPlayingActivity());
                sendBroadcast(intent);
                UserConstants.getPlayer(ClassifyDetailActivity.this).destroyPlaying();
            }
        });

        // The title player appears only for states other than stopped and error. Playing calls
        // start then prepared, buffering calls only start, and any other state leaves the button
        // just reset.
        if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            String nameStr = UserConstants.getPlayer(this).getMusicName();
            titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
            String authorStr = UserConstants.getPlayer(this).getAuthor();
            titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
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

        // The spinner runs at once because getData is called at the end of onCreate.
        rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate);
        handler = new MyHandler(this);

        progressImg = (ImageView) findViewById(R.id.progress_img);
        progressTitle = (TextView) findViewById(R.id.progress_title);

        progressImg.startAnimation(rotate);

        noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);
        // Retry is reachable only while data is empty, so a successful reply goes through the
        // first-load branch regardless of downOrUpstate.
        findViewById(R.id.nrf_refresh).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                noResourcesFound.setVisibility(View.GONE);
                pullDownViewParent.setVisibility(View.GONE);

                progressImg.startAnimation(rotate);
                progressImg.setVisibility(View.VISIBLE);
                progressTitle.setVisibility(View.VISIBLE);

                page = 0;
                downOrUpstate = 1;
                getData();
            }
        });

        pullDownViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
        pullDownView = (PullToRefreshListView) findViewById(R.id.pull_down_view);
        pullDownView.setOnRefreshListener2(this);
        listView = pullDownView.getRefreshableView();
        data = new ArrayList<>();
        adapter = new MusicAdapter(this, data, false);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Marks the playing row as off-screen when the list is empty or the row is outside
                // the visible range. For example, with rows 5 to 12 visible, playing position 3
                // gives false and 7 gives true.
                if (0 == data.size()
                        || (adapter.getPlayingPosition() < listView.getFirstVisiblePosition() || adapter.getPlayingPosition() > listView
                        .getLastVisiblePosition()))
                    updateUI = false;
                else
                    updateUI = true;
            }
        });

        // Keeps the title-bar player in step with global playback events sent by other screens or
        // the player.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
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
                    // A missing extra reads as -1 and is ignored; only values from 0 to 100 reach
                    // the progress view.
                    int progress = intent.getIntExtra("progress", -1);
                    if (progress >= 0 && progress <= 100)
                        titleButtonPlay.cusview.setProgress(progress);
                } else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                } else if ("com.talnevio.globalStopPlaying".equals(intent.getAction())
                        && 3 == intent.getIntExtra("playingActivity",
                        -1)) {
                    adapter.lastPlayingHolderReset();
                    adapter.lastMenuOpenedHolderReset();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        filter.addAction("com.talnevio.globalStopPlaying");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(receiver, filter);

        // The first load runs with page 0 and downOrUpstate 0 and lands in the empty-list branch.
        getData();
    }

    /**
     * 获取数据
     */
    private void getData() {
        AjaxParams ajaxParams = new AjaxParams();
        try {
            // The category name is URL-encoded before it goes into the request parameters.
            ajaxParams.put("groupName", URLEncoder.encode(ringType, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure, message 100000 still hides the spinner and shows the empty
            // view, because data is unchanged.
            handler.sendEmptyMessage(100000);
            return;
        }
        // The page index is sent as a decimal string, starting from 0.
        ajaxParams.put("page", String.valueOf(page));
        LogUtil.info("ajaxParams=" + ajaxParams);
        // 联网获取数据
        finalHttp.post("http://iface.ringapp.example/iface/music/group", ajaxParams, new AjaxCallBack<String>() {

            @Override
            public void onSuccess(String result) {
                LogUtil.error("getData onSuccess=" + result);

                // Both "code" and "message" are required. Invalid JSON or a missing key falls back
                // to a plain UI refresh, leaving data untouched.
                String code;
                String message;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    code = jsonObject.getString("code");
                    message = jsonObject.getString("message");
                } catch (JSONException e1) {
                    handler.sendEmptyMessage(100000);
                    return;
                }

                if ("SUCCESS".equals(code)) {
                    // 获取数据成功
                    List<MusicInfo> gName = null;
                    try {
                        // "message" is itself a JSON string holding the item array. A parse
                        // failure leaves gName null, so nothing is added and page does not
                        // advance.
                        gName = gson.fromJson(message, new TypeToken<List<MusicInfo>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                    }

                    // An empty list always takes this branch, whether the load comes from the
                    // first load, a retry or a pull. For example, a first reply with 20 items
                    // fills data and moves page from 0 to 1.
                    if (0 == data.size()) {
                        // 第一次，直接添加数据
                        if (gName != null) {
                            data.addAll(gName);
                            page++;
                        }
                        handler.sendEmptyMessage(100000);
                    } else {
                        // 不是第一次，更新界面
                        Message msg = new Message();

                        // A pull-down has already reset page to 0, so clearing and then adding
                        // leaves page at 1. If parsing failed, data stays empty and the 100001
                        // chain shows the empty view.
                        if (2 == downOrUpstate) {
                            // 下拉加载
                            data.clear();
                            msg.what = 100001;
                        } else {
                            // 上拉加载
                            msg.what = 100002;

                            // An empty page on pull-up tells the user there is nothing more, while
                            // the existing rows stay in place.
                            if (gName != null && 0 == gName.size())
                                ToolsUtil.makeToast(ClassifyDetailActivity.this, "下面没有了");
                        }
                        // Results are appended after the clear above, so a pull-down replaces the
                        // list and a pull-up extends it.
                        if (gName != null) {
                            data.addAll(gName);
                            page++;
                        }
                        // Sent to the handler so that notifyDataSetChanged runs on the main thread
                        // after data has changed.
                        handler.sendMessage(msg);
                    }
                } else {
                    // 让界面更新
                    handler.sendEmptyMessage(100000);
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                // errorNo 0 gets a network toast. Every failure still sends 100000, which
                // completes the pull indicator and picks the empty view or the list.
                LogUtil.error("getData onFailure=" + strMsg + " (" + errorNo + ")");

                if (errorNo == 0) {
                    ToolsUtil.makeToast(ClassifyDetailActivity.this, "网络好像不太给力哦");
                }

                handler.sendEmptyMessage(100000);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the analytics session start; it is paired with onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        // The analytics session is closed before the superclass pauses.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate. popActivityWithoutFinish drops this screen from
        // ScreenManager's stack without calling finish again.
        unregisterReceiver(receiver);
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }

    /**
     * Static and weakly linked, so queued messages cannot keep a destroyed activity alive;
     * messages arriving after collection are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<ClassifyDetailActivity> reference;

        public MyHandler(ClassifyDetailActivity activity) {
            reference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassifyDetailActivity activity = reference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Full refresh: it hides the spinner, completes the pull, picks the empty view or
                // the list, and re-marks the playing row.
                case 100000:
                    // 只更新ui
                    activity.progressImg.setVisibility(View.GONE);
                    activity.progressImg.clearAnimation();
                    activity.progressTitle.setVisibility(View.GONE);

                    activity.adapter.notifyDataSetChanged();
                    activity.pullDownView.onRefreshComplete();

                    if (0 == activity.data.size()) {
                        // 未获取到数据
                        activity.pullDownViewParent.setVisibility(View.GONE);
                        activity.noResourcesFound.setVisibility(View.VISIBLE);
                    } else {
                        activity.noResourcesFound.setVisibility(View.GONE);
                        activity.pullDownViewParent.setVisibility(View.VISIBLE);

                        // 查找正在播放的歌曲在列表中的位置
                        int pos = -1;
                        // A linear scan for the first item whose uuid matches the player's music
                        // id; pos stays -1 when no item matches.
                        for (int i = 0; i < activity.data.size(); i++) {
                            if (activity.data.get(i).getUuid()
                                    .equals(UserConstants.getPlayer(activity).getMusicId())) {
                                pos = i;
                                break;
                            }
                        }
                        // The row is marked only when the player's playing-activity value is 3 and
                        // the song is in the list. Playing maps to 2, buffering to 1, and any
                        // other state to 0.
                        if (3 == UserConstants.getPlayer(activity).getPlayingActivity()
                                && -1 != pos) {
                            int playingState = 0;
                            switch (UserConstants.getPlayer(activity).getPlayState()) {
                                case AudioTrackPlayer.PLAYSTATE_PLAYING:
                                    playingState = 2;
                                    break;

                                case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                                    playingState = 1;
                                    break;

                                default:
                                    break;
                            }
                            activity.adapter.setPlayingPosition(pos, playingState);
                        }
                    }
                    break;

                // After a pull-down has replaced data, old row positions are stale. Playback is
                // stopped if the value is 3 and playing, the adapter's holders are reset, and the
                // full refresh follows.
                case 100001:
                    // 更新ui和data（改变了关键数据需要更新ui）
                    // 销毁播放器
                    if (3 == UserConstants.getPlayer(activity).getPlayingActivity()
                            && AudioTrackPlayer.PLAYSTATE_PLAYING == UserConstants.getPlayer(activity).getPlayState()) {
                        Intent intent = new Intent("com.talnevio.globalStopPlaying");
                        intent.putExtra("playingActivity", UserConstants.getPlayer(activity).getPlayingActivity());
                        activity.sendBroadcast(intent);
                        UserConstants.getPlayer(activity).destroyPlaying();
                    }
                    activity.adapter.lastPlayingHolderReset();
                    activity.adapter.lastMenuOpenedHolderReset();
                    // Posting 100000 instead of calling it runs the full refresh in a later pass
                    // of the message loop, after the resets above.
                    this.sendEmptyMessage(100000);
                    break;

                // A pull-up append only refreshes the rows and ends the pull; it skips the
                // empty-view and playing-row checks.
                case 100002:
                    // 更新滑到最后的ui
                    activity.adapter.notifyDataSetChanged();
                    activity.pullDownView.onRefreshComplete();
                    break;

                default:
                    break;
            }
        }

    }

    @Override
    public void onPullDownToRefresh2(PullToRefreshBase<ListView> refreshView) {
        // Both flags are set before the request, because the callback reads downOrUpstate to
        // decide whether to clear data.
        downOrUpstate = 2;
        page = 0;
        getData();
    }

    @Override
    public void onPullUpToRefresh2(PullToRefreshBase<ListView> refreshView) {
        // page is left as is: it already points past the last page that loaded successfully.
        downOrUpstate = 1;
        getData();
    }

    /**
     * 正在播放的条目是否可见，需要更新其界面
     *
     * @return
     */
    public boolean getUpdateUI() {
        // Read by other code to decide whether the playing row's views need updating.
        return updateUI;
    }

    public void setUpdateUI(boolean updateUI) {
        // Overwritten by the scroll listener on the next scroll event.
        this.updateUI = updateUI;
    }

    /**
     * 返回URL编码后的分类名，供统计使用
     *
     * @return
     */
    public String getRingType() {
        // Returns an empty string if encoding fails.
        String result = "";
        try {
            result = URLEncoder.encode(ringType, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result to the SSO handler registered for this request code, if there is one; a
        // null handler means none matched.
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权必须添加如下代码 */
        UMSsoHandler ssoHandler = UserConstants.mController.getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
