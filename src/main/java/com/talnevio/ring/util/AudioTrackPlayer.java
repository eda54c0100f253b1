/*
 * Plays songs either from a local file through a MediaPlayer or by downloading into a cache file
 * while an MPG123 decoder thread streams PCM into an AudioTrack stored in UserConstants. Progress
 * and state reach the UI both through the PlayerCallback and through broadcast intents carrying
 * the music id. Flags such as isBuffering, isPause, stopFlag and go are shared between the
 * caller's thread, download callbacks, the decode thread and the position listener. Every start
 * path goes through registerCallBack(0), and every end path goes through stopPlay. stopPlay also
 * resets state and, while a list is playing, starts the next item through playUrl. setCallBack
 * must be called before playback for the callbacks to fire.
 */
package com.talnevio.ring.util;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.inter.PlayerCallback;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.player.MPG123;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioTrackPlayer {
    /**
     * The values 1, 2 and 3 equal AudioTrack's own PLAYSTATE_STOPPED, PAUSED and PLAYING, so
     * getPlayState can return the track's state unchanged; -1 and 4 exist only in this class.
     */
    public static final int PLAYSTATE_ERROR = -1;
    public static final int PLAYSTATE_STOPPED = 1;
    public static final int PLAYSTATE_PAUSED = 2;
    public static final int PLAYSTATE_PLAYING = 3;
    public static final int PLAYSTATE_BUFFERING = 4;
    
    private Context context;
    private FinalHttp finalHttp;
    // 播放进度回调
    private PlayerCallback playback;
    // 播放缓存路径
    private String filePath;
    // 播放链接
    private String url;
    // 伪进度条
    private Handler handler = new Handler();
    // 是否在缓冲
    private boolean isBuffering = false;
    /**
     * Ten seconds: the decode loop stops playback when the decoder yields no samples for longer
     * than this.
     */
    private static final int MAX_BUFFER_TIME = 1000 * 10;
    // 最近一次写入数据的时间
    private long beginTime = 0;
    /**
     * Start time that stopPlay subtracts from the current time to log how long the song played.
     */
    private long eventBeginTime = 0;
    // 是否利用的暂停键
    private boolean isPause = false;
    /**
     * Seconds played: the MediaPlayer ticker adds one per tick, while the AudioTrack listener
     * overwrites it with the decoder position.
     */
    private float playSec = 0;
    /**
     * Song length in seconds taken from MusicInfo, used as the divisor for percent progress and
     * reset to 0 by stopPlay.
     */
    private double totalSec;
    
    // 进入播放器的活动
    private int playingActivity = -1;
    // 是否列表播放
    private boolean isPlayingList = false;
    /**
     * Private copy of the queued list; stopPlay sets it to null when the list ends.
     */
    private List<MusicInfo> musicList;
    // 列表ID
    private String listId;
    // 列表名字
    private String listName;
    // 当前播放列表中位置
    private int playingPosition = -1;
    private String musicId;
    private String musicName;
    private String author;
    // MediaPlayer是否已准备好播放
    private boolean isPrepared = false;
    private MediaPlayer mediaPlayer;
    /**
     * Makes a timeout failure report the "播放超时" message only once per download.
     */
    private boolean isTimeOut = false;
    
    public AudioTrackPlayer(Context context){
        this.context = context;
        finalHttp = new FinalHttp();
    }
    
    public void setCallBack(PlayerCallback callback){
        this.playback = callback;
    }
    
    /**
     * Checked in priority order: buffering first, then the shared AudioTrack, then the
     * MediaPlayer; with none of these the result is PLAYSTATE_ERROR.
     */
    public int getPlayState(){
        int state = PLAYSTATE_ERROR;
        if(isBuffering)
            state = PLAYSTATE_BUFFERING;
        else{
            if (UserConstants.getAudioTrack() != null) {
                // Passed through unchanged because the AudioTrack state numbers match this class's
                // constants.
                state = UserConstants.getAudioTrack().getPlayState();
            } else {
                if(!(mediaPlayer == null)){
                    try {
                        if (mediaPlayer.isPlaying()) {
                            state = PLAYSTATE_PLAYING;
                        } else {
                            if (isPause) {
                                state = PLAYSTATE_PAUSED;
                            } else {
                                state = PLAYSTATE_STOPPED;
                            } 
                        }                   
                    } catch (IllegalStateException e) {
                        // 状态异常时保持PLAYSTATE_ERROR
                    } 
                }
            }
        }
        return state; 
    }
    
    public boolean isPlaying(){
        int state = getPlayState();
        return state == PLAYSTATE_PLAYING;
    }
    
    /**
     * Setting isPause also makes the decode loop stop reading samples, and removing the ticker
     * freezes MediaPlayer progress.
     */
    public void pause(){
        if(UserConstants.getAudioTrack() != null)
            UserConstants.getAudioTrack().pause();
        if(mediaPlayer != null && mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            handler.removeCallbacks(runnable);
        }
        
        isPause = true;
    }
    
    /**
     * Only the MediaPlayer path gets the start callback, broadcast and ticker here; on the
     * AudioTrack path, progress comes from the position listener.
     */
    public void continuePlay(){
        if(UserConstants.getAudioTrack() != null)
            UserConstants.getAudioTrack().play();
        if(mediaPlayer != null){
            mediaPlayer.start();
            if (playback != null) {
                playback.startPlay();
            }
            Intent intent = new Intent("com.talnevio.startPlaying");
            intent.putExtra("musicId", musicId);
            context.sendBroadcast(intent);
            handler.removeCallbacks(runnable);
            // The ticker is removed before reposting so that only one copy runs at a time.
            handler.postDelayed(runnable, 999);
        }
        
        isPause = false;
        isBuffering = false;
    }
    
    // 注册回调
    private void registerCallBack(int callbackType) {
        // Codes: 0 marks the start of buffering, 1 marks the start of playing, and 2 stops
        // playback and reports it.
        switch (callbackType) {
        case 0:
            if (isPlayingList) {
                MobclickAgent.onEvent(context,
                        "music_playing_of_menu_detail");
                TalneVioStatistics.onEvent("播放", listName,
                        musicName);
            }
            isBuffering = true;
            if (playback != null) {
                playback.startBuffer();
            }
            Intent intent = new Intent("com.talnevio.startBuffering");
            intent.putExtra("titleName",musicName);
            intent.putExtra("titleAuthor",author);
            intent.putExtra("musicId", musicId);
            context.sendBroadcast(intent);
            break;
        case 1:
            isBuffering = false;
            if (playback != null) {
                playback.startPlay();
            }
            Intent intent1 = new Intent("com.talnevio.startPlaying");
            intent1.putExtra("musicId", musicId);
            context.sendBroadcast(intent1);
            break;
        case 2:
            isBuffering = false;
            // stopPlay may already start the next list item, so isPlayingList below is read after
            // that step.
            stopPlay();
            if (playback != null) {
                playback.stopPlay(null);
            }
            if(!isPlayingList){
                context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
            }
            break;
        default:
            break;
        }
    }
    
    // 播放列表
    public void playListUrls(List<MusicInfo> musicList,String listId,String listName,int playingActivity){
        
        // A null or empty list leaves the current list untouched and only reports the error
        // through the callback.
        if (musicList != null && musicList.size() != 0) {
            if (this.musicList == null) {
                this.musicList = new ArrayList<MusicInfo>();
            }
            // The items are copied so later changes to the caller's list do not affect the queue.
            this.musicList.clear();
            this.musicList.addAll(musicList);
            this.listId = listId;
            this.listName = listName;
            isPlayingList = true;
            playingPosition = 0;
            LogUtil.info("开始播放列表中的第" + playingPosition + "首");
            playUrl(musicList.get(playingPosition), playingActivity);
        } else if (playback != null) {
            // 列表为空
            playback.stopPlay("无效的播放列表");
        }
    }
    
    // 播放本地文件
    public void playFile(MusicInfo musicInfo, String filePath,
            int playingActivity) {
        // A null song goes straight to the stop path, which can move on to the next list item.
        if(musicInfo == null){
            registerCallBack(2);
            return;
        }
        musicId = musicInfo.getUuid();
        musicName = musicInfo.getMusicName();
        author = musicInfo.getAuthor();
        this.playingActivity = playingActivity;
        LogUtil.error("playFile");
        // filePath must not be null here; only this.filePath may be null.
        if (filePath.equals(this.filePath))// 相同的URL
        {
            // Same path: if it is playing or paused, the method returns without resuming
            // (continuePlay resumes); if it is stopped or there is no player, it plays again.
            if (mediaPlayer != null)// MediaPlayer 不为空
            {
                if (mediaPlayer.isPlaying())// 正在播放
                {
                    LogUtil.error("相同URL播放中,返回");
                    return;
                } else {
                    // 判断是否暂停
                    if (isPause) {
                        LogUtil.error("相同URL暂停中,继续播放");
                        return;
                    } else {
                        LogUtil.error("相同URL已停止,重新播放");
                    }
                }

            }
        } else {
            // 不同URL
            LogUtil.error("新的播放条目");
        }
        // Songs started with activity codes 10 or 25 are not added to the playing history.
        if (playingActivity != 10 && playingActivity != 25) {
            ToolsUtil.addPlayingHistory(context, musicInfo);
        }
        totalSec = musicInfo.getMusicPlayTime();
        this.filePath = filePath;
        stopFlag = false;
        // 回调函数
        registerCallBack(0);
        // 播放文件
        File musicFile = new File(filePath);
        LogUtil.info(musicFile.exists() + "");
        // A missing or empty file goes to the stop path instead of reaching MediaPlayer.
        if (!musicFile.exists() || musicFile.length() == 0) {
            LogUtil.error("播放失败");
            registerCallBack(2);
        } else {
            LogUtil.error("开始播放path=" + musicFile.getAbsolutePath());
            LogUtil.error("播放时长=" + musicInfo.getMusicPlayTime());
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer
                        .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer arg0) {
                                registerCallBack(2);
                                handler.removeCallbacks(runnable);
                            }
                        });
                // Runs once asynchronous preparation is done; playSec starts at -1 so the first
                // tick shows 0.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(MediaPlayer arg0) {
                        registerCallBack(1);
                        eventBeginTime = System.currentTimeMillis();
                        mediaPlayer.start();
                        playSec = -1;
                        if (!isPrepared) {
                            isPrepared = true;
                            handler.post(runnable);
                        } 
                    }
                });
                mediaPlayer.setDataSource(filePath);
                // Preparation is asynchronous, so playback only begins in onPrepared; any
                // exception thrown before then ends in the stop path.
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                registerCallBack(2);
            } catch (SecurityException e) {
                e.printStackTrace();
                registerCallBack(2);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                registerCallBack(2);
            } catch (IOException e) {
                e.printStackTrace();
                registerCallBack(2);
            }
        }  
    }
    
    // 播放单首
    public void playUrl(MusicInfo musicInfo, int playingActivity) {
        if(musicInfo == null){
            registerCallBack(2);
            return;
        }
        musicId = musicInfo.getUuid();
        musicName = musicInfo.getMusicName();
        author = musicInfo.getAuthor();
        this.playingActivity = playingActivity;
        LogUtil.error("playUrl");
        // Same short URL: if the track is playing or paused, the method returns; otherwise the
        // song is downloaded and decoded again.
        if (url != null && url.equals(musicInfo.getShortUrl()))// 相同的URL
        {
            if (UserConstants.getAudioTrack() != null)// AudioTrack 不为空
            {
                int state = UserConstants.getAudioTrack().getPlayState();
                if (state == AudioTrack.PLAYSTATE_PLAYING)// 音频轨道正在播放
                {
                    LogUtil.error("相同URL播放中,返回");
                    return;
                } else if (state == AudioTrack.PLAYSTATE_PAUSED)// 音频轨道暂停
                {
                    LogUtil.error("相同URL暂停中,继续播放");
                    return;
                } else {
                    LogUtil.error("相同URL已停止,重新播放");
                }

            } else {
                LogUtil.error("_track为null");
            }
        } else {
            // 不同URL
            LogUtil.error("新的播放条目");
        }
        // The cache name is built from "name - author" plus ".dat"; for example "A/B - C" becomes
        // "A_B - C.dat".
        filePath = BaseConstants.musicDownloadCachePath(context)
                + toFileName(musicName + " - " + author) + ".dat";
        final File downloadingMediaFile = new File(filePath);
        LogUtil.info("本地缓存大小: " + downloadingMediaFile.length()
                + ", 歌曲实际大小: " + musicInfo.getSize());
        // A cached file within 1024 bytes of the reported size counts as complete; for example,
        // 2,999,500 bytes against 3,000,000 differs by 500, so it plays through playFile.
        if (downloadingMediaFile.exists()
                && (Math.abs(downloadingMediaFile.length()
                        - musicInfo.getSize()) <= (1024))) {
            playFile(musicInfo, filePath, playingActivity);
        } else {
            if (playingActivity != 10 && playingActivity != 25) {
                ToolsUtil.addPlayingHistory(context, musicInfo);
            }
            totalSec = musicInfo.getMusicPlayTime();
            url = musicInfo.getShortUrl();
            LogUtil.error("开始播放url=" + url);
            LogUtil.error("播放时长=" + musicInfo.getMusicPlayTime());
            // 回调函数
            registerCallBack(0);
            stopFlag = false;
            // A partial cache file is deleted so the download starts from an empty file.
            if (downloadingMediaFile.exists()) {
                downloadingMediaFile.delete();
            }
            // 播放url
            finalHttp.stopDownload(false, filePath);
            isTimeOut = false;
            // Each download gets a new number; failures from an older download no longer match
            // downloadSeq and are ignored.
            final int seq = ++downloadSeq;
            finalHttp.download(url, filePath, true, new AjaxCallBack<File>() {
                // Ensures a single download starts the decode thread at most once.
                boolean isNew = true;

                @Override
                public void onSuccess(File file) {
                    LogUtil.error("playUrl onSuccess=" + file.getAbsolutePath());
                }

                @Override
                public void onFailure(String path, int errorNo, String strMsg) {
                    LogUtil.error("playUrl onFailure=" + strMsg + " ("
                            + errorNo + ")");
                    // Failures that arrive after stopPlay has set its stop flag are ignored. This
                    // includes the one caused by stopDownload cancelling the download.
                    if (stopFlag || seq != downloadSeq)
                        return;
                    // HTTP 416 for this same path is taken to mean the file is already complete,
                    // so decoding starts directly.
                    if (errorNo == 416 && path.equals(filePath)) {
                        LogUtil.error("已经下载了");
                        if (!stopFlag)
                            playMusic(filePath);
                    } else if (errorNo == 0 && !isTimeOut) {
                        // 超时
                        isTimeOut = true;
                        if (playback != null) {
                            playback.stopPlay("播放超时");
                        }
                        registerCallBack(2);
                    } else {
                        registerCallBack(2);
                    }

                }

                @Override
                public void onLoading(String path, long count, long current) {
                    LogUtil.error("count=" + count + ", current=" + current
                            + ", stopFlag=" + stopFlag);
                    // Decoding starts after more than 10240 bytes arrive; the decoder then reads
                    // the growing file and waits up to MAX_BUFFER_TIME whenever it runs out of
                    // data.
                    if (!stopFlag && isNew && path.equals(filePath)) {
                        // 已下载超过10KB时开始播放
                        if (current > 1024 * 10) {
                            LogUtil.error("进入播放队列");
                            isNew = false;
                            playMusic(filePath);
                        }
                    }
                };
            });
        }
    }
    
    // 将歌曲名中的路径分隔符替换为普通字符
    private static String toFileName(String name) {
        // Only slashes and backslashes are replaced, so the name stays a single path segment
        // inside the cache directory.
        return name.replace('/', '_').replace('\\', '_');
    }
    
    /**
     * Progress for the MediaPlayer path: every 999 ms it adds one second, so 30 ticks against 120
     * total seconds gives 30 * 100 / 120 = 25 percent.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            playSec = playSec + 1;
            LogUtil.info("playSec=" + playSec + ", totalSec=" + totalSec
                    + ", progress=" + (int) (playSec * 100 / totalSec));
            if (playback != null) {
                playback.updateProgress((int) playSec);
            }
            Intent intent = new Intent("com.talnevio.updateProgress");
            intent.putExtra("progress",
                    (int) (playSec * 100 / totalSec));
            intent.putExtra("musicId", musicId);
            context.sendBroadcast(intent);
            // The ticker reposts itself and runs until removeCallbacks is called.
            handler.postDelayed(runnable, 999);
        }
    };
    
    // AudioTrack 播放函数
    private synchronized void playMusic(final String filePath) {
        this.filePath = filePath;
        playThread = new Thread(mpg123Runnable);
        LogUtil.error("启动playThread");
        playThread.start();
    }
    
    private Thread playThread;
    // 控制播放线程停止的flag
    private boolean stopFlag;
    // 当前下载的序号
    private int downloadSeq = 0;
    /**
     * Set true by each decode thread at start and false by stopPlay; it is volatile so the loop
     * sees the change made on another thread.
     */
    private volatile boolean go = true;
    
    private Runnable mpg123Runnable = new Runnable() {
        public void run() {
            MPG123 decoder = null;
            try {
                LogUtil.error("准备开始播放" + "filePath=" + filePath);
                go = true;
                // Building the decoder is tried a second time after an UnsatisfiedLinkError; if
                // that also fails, the error is reported and playback stops.
                try {
                    decoder = new MPG123(filePath);
                } catch (UnsatisfiedLinkError error) {
                    try {
                        decoder = new MPG123(filePath);
                    } catch (UnsatisfiedLinkError error1) {
                        if (playback != null) {
                            isBuffering = false;
                            playback.stopPlay("播放器加载失败");
                        }
                        stopPlay();
                        context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
                        return;
                    }
                }
                // A zero from getFile is treated as a failed open.
                if (decoder.getFile() != 0) {
                    // Kept so the position listener can read the decoder position.
                    _decoder = decoder;
                } else {
                    if (playback != null) {
                        isBuffering = false;
                        playback.stopPlay("播放器初始化失败");
                    }
                    stopPlay();
                    context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
                    return;
                }
                // mChannels 2 Stereo
                LogUtil.error(decoder.getNumChannels() == 2 ? " AudioFormat.CHANNEL_OUT_STEREO" : "AudioFormat.CHANNEL_OUT_MONO");
                LogUtil.error("rate=" + decoder.getRate());
                LogUtil.error("duration=" + decoder.getDuration());
                // Buffer大小为采样率的两倍
                UserConstants.setAudioTrack(new AudioTrack(
                        AudioManager.STREAM_MUSIC, decoder.getRate(),
                        decoder.getNumChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO
                                : AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, decoder.getRate() * 2,
                        AudioTrack.MODE_STREAM));
                // 监听位置为采样率的一半
                UserConstants.getAudioTrack().setPositionNotificationPeriod(
                        decoder.getRate() / 2);
                // 初始化状态
                isPause = false;
                isComplet = false;
                UserConstants.getAudioTrack().setPlaybackPositionUpdateListener(
                        playbackPositionListener);
                UserConstants.getAudioTrack().play();
                // PCM数组大小
                short[] pcm = new short[5120];
                // 回调Callback
                registerCallBack(1);
                LogUtil.error("go=" + go);
                LogUtil.error("stopFlag=" + stopFlag);
                beginTime = System.currentTimeMillis();
                eventBeginTime = System.currentTimeMillis();
                // playThread线程中循环读取PCM并且写入AudioTrack
                while (go && !stopFlag) {
                    if (isPause) {
                        LogUtil.error("空白");
                    } else {
                        // 读取PCM buffer
                        int decoded = decoder.readSamples(pcm, 0, pcm.length);
                        if (decoded > 0) {
                            AudioTrack track = UserConstants.getAudioTrack();
                            if (track != null) {
                                // When the track is not playing, the decoded block is dropped and
                                // beginTime is not refreshed.
                                if ( track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                    // 写入AudioTrack进行播放
                                    track.write(pcm, 0, decoded);
                                } else {
                                    continue;
                                }

                            }
                            // Any pass that decodes samples resets the idle timer, even when there
                            // is no track.
                            beginTime = System.currentTimeMillis();
                        } else {
                            // No samples means the download has not caught up or the file has
                            // ended; after ten idle seconds playback stops.
                            if ((System.currentTimeMillis() - beginTime) > MAX_BUFFER_TIME) {
                                LogUtil.error("等待时长大于" + MAX_BUFFER_TIME
                                        / 1000 + "s，停止播放");
                                stopPlay();
                                isBuffering = false;
                                if (playback != null) {
                                    playback.stopPlay("");
                                }
                                context.sendBroadcast(new Intent(
                                        "com.talnevio.stopPlaying"));
                            }
                        }
                    }
                }
                LogUtil.error(go ? "go is true" : "go is false");
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
                isBuffering = false;
                if (playback != null) {
                    playback.stopPlay("播放异常");
                }
                context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
            } finally {
                if (decoder != null) {
                    decoder.close();
                }
            }
        }
    };
    
    // 解码器
    protected MPG123 _decoder;
    // 播放完成标志
    boolean isComplet = false;

    private AudioTrack.OnPlaybackPositionUpdateListener playbackPositionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {

        @Override
        public void onMarkerReached(AudioTrack track) {
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {
            // The decoder position is compared with totalSec, so it is used as seconds here.
            float byteCount = _decoder.getPosition();
            playSec = byteCount;
            if (playback != null) {
                playback.updateProgress((int) playSec);
            }
            // 发送广播，用以更新ui进度条
            Intent intent = new Intent("com.talnevio.updateProgress");
            intent.putExtra("progress",
                    (int) (playSec * 100 / totalSec));
            intent.putExtra("musicId", musicId);
            context.sendBroadcast(intent);
            // 最后0.5s进入
            if (totalSec - byteCount < 0.5 && !isComplet) {
                isComplet = true;
                LogUtil.error("剩余播放时常=" + (totalSec - byteCount));
                    playSec = (float) totalSec;
                    // has is the remaining time in milliseconds; for example, 180 total seconds
                    // against a position of 179.7 gives about 300 ms to sleep before stopping.
                    int has = (int) Arith
                            .round(Arith.mul(
                                    Arith.sub(totalSec,
                                            byteCount), 1000.0),
                                    0);
                    LogUtil.error("has=" + has);
                    if (has > 0) {
                        try {
                            Thread.sleep(has);
                        } catch (InterruptedException e) {
                            LogUtil.error(e.getMessage());
                        }
                    }
                    LogUtil.error("执行设置go为false");
                    isBuffering = false;
                    // Stopping here can start the next list item through stopPlay.
                    stopPlay();
                    if (playback != null) {
                        playback.stopPlay(null);
                    }
                    if(!isPlayingList){
                        context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
                    }
                
            }
        }
    };
    // 销毁播放
    public void destroyPlaying(){
        // isPlayingList is cleared first so stopPlay ends the list instead of moving on.
        isPlayingList = false;
        stopPlay();
    }
    
    // 停止播放
    public void stopPlay() {
        // 统计播放时长
        if(musicName != null){
            // The duration is only logged; clearing musicName makes this happen once per song.
            long endTime = System.currentTimeMillis();
            long tot = endTime - eventBeginTime;
            String sec = String
                    .valueOf(Arith.div(tot, 1000, 0));
            LogUtil.error("播放时长=" + sec);
            musicName = null;
        }
        
        // 设置标志为停止
        go = false;
        stopFlag = true;
        isPrepared = false;
        // 停止下载
        finalHttp.stopDownload(true, filePath);
        // The MediaPlayer is released here, and stopped first when it is playing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            LogUtil.error("media stopPlay ok");
            mediaPlayer = null;
        }
        // 关闭AudioTrack
        waitAndCloseTrack();
        isBuffering = false;
        totalSec = 0;
        playSec = 0;
        handler.removeCallbacks(runnable);
        // 播放另一首
        if (isPlayingList && playingPosition < musicList.size() - 1) {
            LogUtil.info("第" + playingPosition + "首播放结束");
            Intent intent = new Intent("com.talnevio.menuStopPlaying");
            intent.putExtra("musicId", musicId);
            context.sendBroadcast(intent);
            playingPosition++;
            LogUtil.info("开始播放列表中的第" + playingPosition + "首");
            // playUrl clears stopFlag again, so the next song's download and decode proceed.
            playUrl(musicList.get(playingPosition), playingActivity);
        } else {
            // The list has ended or there was no list: every list and song field goes back to its
            // empty value.
            LogUtil.info("播放结束");
            context.sendBroadcast(new Intent("com.talnevio.stopPlaying"));
            musicId = null;
            isPlayingList = false;
            playingActivity = -1;
            musicList = null;
            listId = null;
            listName = null;
            playingPosition = -1;
        }
    }
    
    /**
     * The track is stopped, released and removed from UserConstants; an exception is only logged,
     * and the shared reference may then stay set.
     */
    private void waitAndCloseTrack() {
        if (UserConstants.getAudioTrack() != null) {
            try {
                UserConstants.getAudioTrack().stop();
                UserConstants.getAudioTrack().release();
                UserConstants.setAudioTrack(null);
                LogUtil.error("_track stopPlay ok");
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
            }

        }
    }
    
    // getter方法
    public int getPlayingActivity() {
        return playingActivity;
    }

    /**
     * Returns null after stopPlay, because stopPlay clears musicName.
     */
    public String getMusicName() {
        return musicName;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns null once a single song or the whole list has finished.
     */
    public String getMusicId() {
        return musicId;
    }

    public String getListId() {
        return listId;
    }
    
}
