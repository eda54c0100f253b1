/*
 * Lists local audio files as rows grouped under sort-letter headers. Each row has a play button
 * and one action button, which sets the phone ringtone, notification sound or alarm, or opens the
 * contact picker, depending on the hosting RingtoneSetActivity's ring set type. Playback uses the
 * shared player from UserConstants. A click runs start on a new thread, which registers this
 * adapter as the player's callback and calls playFile. The player callbacks post messages to
 * MyHandler, which updates lastPlayingHolder's PlayButton. getView, start and the handler all read
 * and write the same fields: playingPosition, bufferingState, isEnd, isPaused, lastPlayingHolder,
 * totalPlayTime and currProgress.
 */
package com.talnevio.ring.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.ContactsActivity;
import com.talnevio.ring.activity.RingtoneSetActivity;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.inter.PlayerCallback;
import com.talnevio.ring.inter.StartPlayCallback;
import com.talnevio.ring.model.NativeMusic;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.MusicModelConvertTool;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.RingtoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class NativeMusicAdapter extends BaseAdapter implements PlayerCallback {
    private List<NativeMusic> list;
    private Context context;
    /**
     * Index of the row whose play button is shown, or -1 when no row is playing; the handler
     * resets it to -1 on completion and failure.
     */
    private int playingPosition = -1;
    private LayoutInflater inflater;
    /**
     * Play button state used when rebinding the playing row: 1 spins the buffering animation, 2
     * means prepared, and 0 resets it; set by setPlayingPosition and the play-start message, and
     * cleared on failure and invalidation.
     */
    private int bufferingState = 0;
    /**
     * While true, progress messages are ignored; cleared on restart, failure and
     * setPlayingPosition.
     */
    private boolean isPaused = false;
    /**
     * True when no playback is in progress; a repeat click on the same row uses it to choose
     * resume over start for the button animation.
     */
    private boolean isEnd = true;
    /**
     * Message codes that the player callbacks post to MyHandler; the four values (100 to 103) must
     * stay distinct.
     */
    private static final int WHAT_DID_PROGRESS_UPDATE = 100;
    private static final int WHAT_DID_PLAY_COMPLETED = 0x65;
    private static final int WHAT_DID_PLAY_START = 0x66;
    private static final int WHAT_DID_PLAY_FAILURE = 0x67;
    private MyHandler handler;
    /**
     * Holder whose PlayButton mirrors the player; because row views are recycled, getView
     * re-points it at whichever holder is currently bound to playingPosition.
     */
    private ViewHolder lastPlayingHolder;
    private int playFlag = 0; // 播放状态标志：1 缓冲中，2 开始播放，3 播放结束，4 播放失败
    private StartPlayCallback callback;
    /**
     * totalPlayTime is the playing file's length truncated to int and is the divisor for progress;
     * currProgress is the last percentage shown, reapplied when the playing row is rebound.
     */
    private int totalPlayTime, currProgress;
    private ImageUtilForNative imageUtilForNative;

    /**
     * The context is cast to RingtoneSetActivity throughout, so the adapter only works when hosted
     * by that activity; the handler binds to the Looper of the thread that constructs the adapter.
     */
    public NativeMusicAdapter(Context context, List<NativeMusic> list) {
        this.list = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
        handler = new MyHandler(this);
        imageUtilForNative = ImageUtilForNative.from(context);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NativeMusic getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final NativeMusic musicInfo = list.get(position);
        final int pos = position;
        final ViewHolder currentHolder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_download_manager, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            holder.musicImg = (CircleImageView) convertView.findViewById(R.id.musicImg);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.playerBtn = (RelativeLayout) convertView.findViewById(R.id.playerBtn);
            holder.buttonPlay = (PlayButton) convertView.findViewById(R.id.buttonPlay);
            holder.buttonPlay.setTranslucent();
            // Of the layout's action views, only setRingByType is left visible; it gets a 30dp
            // right margin.
            convertView.findViewById(R.id.setRing).setVisibility(View.GONE);
            convertView.findViewById(R.id.collection).setVisibility(View.GONE);
            convertView.findViewById(R.id.download).setVisibility(View.GONE);
            convertView.findViewById(R.id.share).setVisibility(View.GONE);
            convertView.findViewById(R.id.delete).setVisibility(View.GONE);
            holder.setRingByType = (TextView) convertView.findViewById(R.id.setRingByType);
            holder.setRingByType.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) holder.setRingByType.getLayoutParams();
            llp.rightMargin = PhoneUtil.dip2px(context, 30);
            holder.setRingByType.setLayoutParams(llp);
            // When a ring set type is active, the text block is laid out left of the action button
            // so the two do not overlap; this runs only at inflation, so recycled rows keep it.
            if (((RingtoneSetActivity) context).getRingSetType() != -1) {
                LinearLayout musicContentParent = (LinearLayout) convertView.findViewById(R.id.musicContentParent);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) musicContentParent
                        .getLayoutParams();
                lp.addRule(RelativeLayout.LEFT_OF, R.id.setRingByType);
                musicContentParent.setLayoutParams(lp);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        currentHolder = holder;
        // The header shows only on the first row of each sort-letter group. For letters A, A, B:
        // row 0 looks up 'A', finds index 0 and shows it; row 1 finds 0, not 1, and hides it; row
        // 2 finds 2 and shows it. A lowercase letter finds no match (-1), so no header is shown.
        if (position == getPositionFormSortLetter(getSortLetterFormPosition(position))) {
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(musicInfo.getSortLetter());
        } else {
            holder.header.setVisibility(View.GONE);
        }
        imageUtilForNative.displayFromResource(holder.musicImg, R.drawable.default_music_img);

        // The second line shows the file size rather than an artist name.
        holder.title.setText(ToolsUtil.isStringNullOrEmpty(musicInfo.getName()) ? "未知歌曲" : musicInfo.getName());
        holder.name.setText(FileUtil.getFileSizeString(musicInfo.getSize()));
        // Text and size are set on every bind, because a recycled row may carry the other label;
        // type 3 shows the two-line contact label.
        if (context instanceof RingtoneSetActivity && ((RingtoneSetActivity) context).getRingSetType() == 3) {
            holder.setRingByType.setTextSize(10f);
            holder.setRingByType.setText("选择\n联系人");
        } else {
            holder.setRingByType.setTextSize(13f);
            holder.setRingByType.setText("设置");
        }

        // Only the row at playingPosition shows the button; every other row is reset so a recycled
        // view carries no stale animation.
        if (playingPosition != position) {
            holder.buttonPlay.setVisibility(View.GONE);
            holder.buttonPlay.reset();
        } else {
            holder.buttonPlay.setVisibility(View.VISIBLE);
            lastPlayingHolder = holder;
            if (bufferingState == 1) {
                holder.buttonPlay.start();
            } else {
                // When the state is idle, or prepared but the player has stopped, the button is
                // reset; when prepared and still playing, it shows as prepared.
                if (bufferingState == 0 || (bufferingState == 2 && !UserConstants.getPlayer(context).isPlaying())) {
                    holder.buttonPlay.reset();
                }
                if (bufferingState == 2 && UserConstants.getPlayer(context).isPlaying()) {
                    holder.buttonPlay.prepared();
                }
            }
            // Restores the last progress value so scrolling the playing row back into view does
            // not show an empty ring.
            lastPlayingHolder.buttonPlay.cusview.setProgress(currProgress);
        }
        holder.playerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When anything is playing or buffering, it is stopped first. Code 25 is the
                // activity code this screen passes to playFile. If this screen's playing item
                // differs from the selected one, that item is stopped; if it matches and the same
                // file is playing, the stop itself is the whole action and the click ends.
                if (UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING
                        || UserConstants.getPlayer(context).getPlayState() == AudioTrackPlayer.PLAYSTATE_BUFFERING) {
                    if (25 == UserConstants.getPlayer(context).getPlayingActivity()) {// 有RingtoneSetActivity界面播放声音
                        if (((RingtoneSetActivity) context).getSelectItem() != ((RingtoneSetActivity) context)
                                .getPlayingItem()) {
                            sendGlobalStopPlayingBroadcast(((RingtoneSetActivity) context).getPlayingItem());
                        } else {
                            if (musicInfo.getAbsolutePath().equals(UserConstants.getPlayer(context).getMusicId())) {
                                sendGlobalStopPlayingBroadcast(((RingtoneSetActivity) context).getPlayingItem());
                                return;
                            }
                        }
                    } else {
                        sendGlobalStopPlayingBroadcast();
                    }
                }
                // Marks the selected item as this screen's playing item before playback starts.
                if (context instanceof RingtoneSetActivity)
                    ((RingtoneSetActivity) context).setPlayingItem(((RingtoneSetActivity) context).getSelectItem());
                // An empty path and a missing file each show their own toast and play nothing.
                if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getAbsolutePath())) {
                    if (new File(musicInfo.getAbsolutePath()).exists()) {
                        // Rapid repeat clicks are rejected with a toast before any play state
                        // changes.
                        if (ToolsUtil.isFastDoubleClick()) {
                            ToolsUtil.makeToast(context, "点击太快了");
                            return;
                        }
                        // With no previous row, this row starts its animation and playback
                        // directly.
                        if (lastPlayingHolder == null) {
                            currentHolder.buttonPlay.reset();
                            currentHolder.buttonPlay.setVisibility(View.VISIBLE);
                            currentHolder.buttonPlay.start();
                            start(pos, musicInfo, currentHolder);
                        } else {
                            // On the same row, a playing player is stopped and the row cleared;
                            // otherwise playback restarts, and isEnd decides whether the animation
                            // resumes or starts over.
                            if (lastPlayingHolder == currentHolder) {
                                currentHolder.buttonPlay.reset();

                                if (UserConstants.getPlayer(context) != null
                                        && UserConstants.getPlayer(context).isPlaying()) {
                                    lastPlayingHolderReset();
                                    UserConstants.getPlayer(context).stopPlay();
                                } else {
                                    start(pos, musicInfo, currentHolder);
                                    isPaused = false;
                                    currentHolder.buttonPlay.setVisibility(View.VISIBLE);

                                    if (!isEnd) {
                                        currentHolder.buttonPlay.resume();
                                    } else {
                                        currentHolder.buttonPlay.start();
                                    }
                                }

                            } else if (lastPlayingHolder != currentHolder) {
                                lastPlayingHolderReset();
                                currentHolder.buttonPlay.reset();
                                currentHolder.buttonPlay.setVisibility(View.VISIBLE);
                                currentHolder.buttonPlay.start();
                                start(pos, musicInfo, currentHolder);
                            }
                        }
                        // Recorded after all branches, so the next click can compare against this
                        // row.
                        lastPlayingHolder = currentHolder;
                    } else {
                        ToolsUtil.makeToast(context, "文件可能已被重命名、删除或移动，无法播放");
                    }
                } else {
                    ToolsUtil.makeToast(context, "歌曲文件读取出错");
                }

            }
        });
        // Applies the chosen file according to the activity's ring set type.
        holder.setRingByType.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The existence check runs only for a non-empty path; an empty path goes straight
                // on to the switch.
                if (!ToolsUtil.isStringNullOrEmpty(musicInfo.getAbsolutePath())
                        && !new File(musicInfo.getAbsolutePath()).exists()) {
                    ToolsUtil.makeToast(context, "文件可能已被重命名、删除或移动，无法设置");
                    return;
                }
                // Types 0, 1 and 2 set the phone ringtone, notification sound and alarm, and 3
                // opens the contact picker; any other value does nothing. Each analytics event is
                // sent before the RingtoneUtil call, whatever that call returns.
                switch (((RingtoneSetActivity) context).getRingSetType()) {
                    case 0:
                        MobclickAgent.onEvent(context, "change_phone_success");
                        RingtoneUtil rUtil = new RingtoneUtil(context);
                        if (rUtil.setRingtoneForPhone(musicInfo.getAbsolutePath()))
                            ToolsUtil.makeToast(context, "设置来电铃声成功");
                        else
                            ToolsUtil.makeToast(context, "设置来电铃声失败");
                        break;
                    case 1:
                        MobclickAgent.onEvent(context, "change_notification_success");
                        rUtil = new RingtoneUtil(context);
                        if (rUtil.setRingtoneForNotification(musicInfo.getAbsolutePath()))
                            ToolsUtil.makeToast(context, "设置短信提示音成功");
                        else
                            ToolsUtil.makeToast(context, "设置短信提示音失败");
                        break;
                    case 2:
                        MobclickAgent.onEvent(context, "change_alarm_success");
                        rUtil = new RingtoneUtil(context);
                        if (rUtil.setRingtoneForAlarm(musicInfo.getAbsolutePath()))
                            ToolsUtil.makeToast(context, "设置闹钟铃声成功");
                        else
                            ToolsUtil.makeToast(context, "设置闹钟铃声失败");
                        break;
                    case 3:
                        // The contact screen receives the converted music info and type 0.
                        Intent intent = new Intent(context, ContactsActivity.class);
                        intent.putExtra("musicInfo", MusicModelConvertTool.getMusicInfo(musicInfo));
                        intent.putExtra("type", 0);
                        context.startActivity(intent);
                        break;
                }
            }
        });
        return convertView;
    }

    /**
     * Broadcasts which activity and item were playing, destroys the player's current playback,
     * then broadcasts a plain stop; the activity code is read before destroyPlaying runs.
     */
    public void sendGlobalStopPlayingBroadcast(int playingItem) {
        Intent i = new Intent("com.talnevio.globalStopPlaying");
        i.putExtra("playingActivity", UserConstants.getPlayer(context).getPlayingActivity());
        i.putExtra("playingItem", playingItem);
        context.sendBroadcast(i);

        UserConstants.getPlayer(context).destroyPlaying();

        context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
    }

    /**
     * Same sequence as the overload above, but no item is sent.
     */
    public void sendGlobalStopPlayingBroadcast() {
        Intent i = new Intent("com.talnevio.globalStopPlaying");
        i.putExtra("playingActivity", UserConstants.getPlayer(context).getPlayingActivity());
        context.sendBroadcast(i);

        UserConstants.getPlayer(context).destroyPlaying();

        context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
    }

    /**
     * Clears the remembered row's button and playingPosition; when no row is remembered, nothing
     * changes, playingPosition included.
     */
    public void lastPlayingHolderReset() {
        if (lastPlayingHolder != null) {
            lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
            lastPlayingHolder.buttonPlay.reset();
            lastPlayingHolder = null;
            playingPosition = -1;
        }
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Chooses an action on a new thread by comparing pos with playingPosition. The same row while
     * playing stops; the same row while idle replays unless playFlag shows buffering; no playing
     * row starts fresh; another row stops the old playback first. A play time of 0 counts as a
     * load failure, and posting the completed message resets the button.
     */
    private void start(final int pos, final NativeMusic music, final ViewHolder holder) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                AudioTrackPlayer p = UserConstants.getPlayer(context);
                if (playingPosition == pos && p.isPlaying()) { // 同一项目点击，正在播放，停止
                    UserConstants.getPlayer(context).stopPlay();
                    lastPlayingHolderReset();
                } else if (playingPosition == pos && !p.isPlaying()) {// 同一项目点击，目前没播放
                    if (playFlag != 1) {// 没有缓冲
                        LogUtil.error("同行点击，没缓冲，播放");
                        if (music.getPlayTime() != 0) {
                            ((RingtoneSetActivity) context).setUpdateUI(true);
                            // 25 tags this screen as the playing activity, which the click handler
                            // checks.
                            UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(music),
                                    music.getAbsolutePath(), 25);
                        } else {
                            ToolsUtil.makeToast(context, "播放失败，文件加载出错");
                            handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
                        }

                    } else {
                        LogUtil.error("同行点击，正在缓冲，不操作");
                    }

                } else if (playingPosition == -1) {// 原来没播放，现在单独播放，首次播放
                    playingPosition = pos;
                    isEnd = false;
                    // Stored before playback starts so the first progress message already has its
                    // divisor.
                    totalPlayTime = (int) music.getPlayTime();
                    if (!ToolsUtil.isStringNullOrEmpty(music.getAbsolutePath())) {
                        // Registered before playFile so start, progress and stop callbacks for
                        // this file reach this adapter.
                        UserConstants.getPlayer(context).setCallBack(NativeMusicAdapter.this);
                        if (music.getPlayTime() != 0) {
                            UserConstants.getPlayer(context).stopPlay();
                            ((RingtoneSetActivity) context).setUpdateUI(true);
                            UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(music),
                                    music.getAbsolutePath(), 25);
                        } else {
                            ToolsUtil.makeToast(context, "播放失败，文件加载出错");
                            handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
                        }
                    } else {
                        ToolsUtil.makeToast(context, "播放失败，文件可能被重命名、移动或删除");
                        handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
                    }
                } else if (playingPosition != pos) {// 原来点击其它项目
                    LogUtil.error("DOWNMANAGER stop");
                    UserConstants.getPlayer(context).stopPlay();
                    playingPosition = pos;
                    isEnd = false;
                    totalPlayTime = (int) music.getPlayTime();
                    if (!ToolsUtil.isStringNullOrEmpty(music.getAbsolutePath())) {
                        UserConstants.getPlayer(context).setCallBack(NativeMusicAdapter.this);
                        if (music.getPlayTime() != 0) {
                            ((RingtoneSetActivity) context).setUpdateUI(true);
                            UserConstants.getPlayer(context).playFile(MusicModelConvertTool.getMusicInfo(music),
                                    music.getAbsolutePath(), 25);
                        } else {
                            ToolsUtil.makeToast(context, "播放失败，文件加载出错");
                            handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
                        }
                    } else {
                        ToolsUtil.makeToast(context, "播放失败，文件可能已被移动或删除");
                        handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
                    }
                } else {
                    LogUtil.error("DOWNMANAGER stop 1");
                    UserConstants.getPlayer(context).stopPlay();
                }
            }
        }).start();
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView header, title, name;
        private CircleImageView musicImg;
        private RelativeLayout playerBtn;
        private PlayButton buttonPlay;
        private TextView setRingByType;
    }

    /**
     * 改变列表内容时，重置播放状态
     */
    @Override
    public void notifyDataSetInvalidated() {
        // Clears every playback field so no stale position or holder points into the new list;
        // only view state is reset here.
        lastPlayingHolderReset();
        playingPosition = -1;
        bufferingState = 0;
        lastPlayingHolder = null;
        totalPlayTime = 0;
        currProgress = 0;
        super.notifyDataSetInvalidated();
    }

    /**
     * The callback's startPlay is invoked from the handler when playback actually starts.
     */
    public void setStartPlayCallBack(StartPlayCallback callback) {
        this.callback = callback;
    }

    /**
     * The player callbacks only record playFlag and post messages, so all view changes run on the
     * handler's Looper thread, not the caller's.
     */
    @Override
    public void startPlay() {
        playFlag = 2;
        handler.sendEmptyMessage(WHAT_DID_PLAY_START);
    }

    @Override
    public void stopPlay(String url) {
        playFlag = 3;
        handler.sendEmptyMessage(WHAT_DID_PLAY_COMPLETED);
    }

    @Override
    public void failurePlay(int type, int msg) {
        playFlag = 4;
        handler.sendEmptyMessage(WHAT_DID_PLAY_FAILURE);
    }

    @Override
    public void startBuffer() {
        // Sets the flag only; start reads it to ignore a repeat click while buffering.
        playFlag = 1;
    }

    @Override
    public void updateProgress(int progress) {
        // The progress value travels in arg1.
        Message m = new Message();
        m.what = WHAT_DID_PROGRESS_UPDATE;
        m.arg1 = progress;
        handler.sendMessage(m);
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the adapter alive;
     * messages arriving after it is collected are dropped.
     */
    static class MyHandler extends Handler {
        private WeakReference<NativeMusicAdapter> reference;

        public MyHandler(NativeMusicAdapter adapter) {
            reference = new WeakReference<NativeMusicAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            NativeMusicAdapter adapter = reference.get();
            if (adapter == null) {
                return;
            }
            switch (msg.what) {
                case WHAT_DID_PROGRESS_UPDATE:
                    // Progress is drawn only for a remembered row with a known length, when not
                    // paused, and when the activity allows UI updates.
                    if (adapter.lastPlayingHolder != null && !adapter.isPaused && adapter.totalPlayTime != 0
                            && ((RingtoneSetActivity) adapter.context).getUpdateUI()) {
                        // Computes the share of totalPlayTime that arg1 represents; the long
                        // multiply keeps data * 100 from overflowing int. With total 30000 and
                        // arg1 12000, data is 18000, 18000 * 100 / 30000 = 60, and progress is 40.
                        // With arg1 33000 the result is 110, which is dropped.
                        int data = adapter.totalPlayTime - msg.arg1;
                        int progress = 100 - (int) ((data * 100L) / adapter.totalPlayTime);
                        if (progress >= 0 && progress <= 100) {
                            adapter.lastPlayingHolder.buttonPlay.setVisibility(View.VISIBLE);
                            adapter.lastPlayingHolder.buttonPlay.cusview.setProgress(progress);
                            adapter.currProgress = progress;
                        }
                    }
                    break;
                case WHAT_DID_PLAY_START:
                    if (adapter.lastPlayingHolder != null) {
                        // bufferingState becomes 2 only when a row is remembered, and the external
                        // callback fires under the same condition.
                        adapter.bufferingState = 2;
                        adapter.lastPlayingHolder.buttonPlay.setVisibility(View.VISIBLE);
                        adapter.lastPlayingHolder.buttonPlay.prepared();
                        if (adapter.callback != null) {
                            adapter.callback.startPlay();
                        }
                    }
                    break;
                case WHAT_DID_PLAY_COMPLETED:
                    // Completion forgets the row and position and marks playback ended;
                    // bufferingState is left as it was.
                    if (adapter.lastPlayingHolder != null) {
                        adapter.lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
                        adapter.lastPlayingHolder.buttonPlay.reset();
                        adapter.lastPlayingHolder = null;

                    }
                    adapter.playingPosition = -1;
                    adapter.isEnd = true;
                    break;

                case WHAT_DID_PLAY_FAILURE:
                    // Unlike completion, failure resets the button but keeps lastPlayingHolder,
                    // clears isPaused and bufferingState, and shows a toast.
                    if (adapter.lastPlayingHolder != null) {
                        adapter.lastPlayingHolder.buttonPlay.setVisibility(View.GONE);
                        adapter.lastPlayingHolder.buttonPlay.reset();
                    }
                    adapter.playingPosition = -1;
                    adapter.isPaused = false;
                    adapter.isEnd = true;
                    adapter.bufferingState = 0;
                    ToolsUtil.makeToast(adapter.context, "播放失败");
                    break;
            }
        }
    }

    /**
     * Restores play state from outside, for example after returning to the screen. playingPosition
     * must be a valid index because its play time is read. The player callback is re-registered,
     * and notifyDataSetChanged rebinds the rows so getView re-points lastPlayingHolder.
     */
    public void setPlayingPosition(int playingPosition, int bufferingState) {
        this.playingPosition = playingPosition;
        this.bufferingState = bufferingState;
        this.isPaused = false;
        totalPlayTime = (int) list.get(playingPosition).getPlayTime();
        UserConstants.getPlayer(context).setCallBack(this);
        notifyDataSetChanged();
    }

    /**
     * Returns the first character of the stored sort letter unchanged; an empty sort letter
     * throws.
     */
    public char getSortLetterFormPosition(int position) {
        return list.get(position).getSortLetter().charAt(0);
    }

    /**
     * Linear scan for the first row whose uppercased sort letter starts with the given char, or
     * -1; getView runs it once per bound row.
     */
    public int getPositionFormSortLetter(char sortLetter) {
        for (int i = 0; i < getCount(); i++) {
            if (list.get(i).getSortLetter().toUpperCase(Locale.getDefault()).charAt(0) == sortLetter) {
                return i;
            }
        }
        return -1;
    }

}
