package com.talnevio.ring.inter;

/**
 * 列表开始播放时通知所在页面
 */
public interface StartPlayCallback {

    void startPlay();
}
