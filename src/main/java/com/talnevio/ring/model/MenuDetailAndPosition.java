package com.talnevio.ring.model;

/**
 * 歌单中的一首铃声及其位置
 */
public class MenuDetailAndPosition {

    private MenuDetail detail;
    private int position;

    public MenuDetail getDetail() {
        return detail;
    }

    public void setDetail(MenuDetail detail) {
        this.detail = detail;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
