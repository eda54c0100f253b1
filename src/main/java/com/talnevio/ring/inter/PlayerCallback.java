package com.talnevio.ring.inter;

/**
 * 播放器状态回调（AudioTrackPlayer 调用）
 */
public interface PlayerCallback {

    /** 开始播放 */
    void startPlay();

    /** 停止播放，err 为出错信息，正常停止时为 null 或空 */
    void stopPlay(String err);

    /** 播放失败 */
    void failurePlay(int reason, int errorCode);

    /** 开始缓冲 */
    void startBuffer();

    /** 播放进度（秒） */
    void updateProgress(int sec);
}
