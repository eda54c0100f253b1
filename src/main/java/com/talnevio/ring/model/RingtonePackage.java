package com.talnevio.ring.model;

import java.util.List;

/**
 * 铃声套装：一组来电、闹钟、短信铃声
 */
public class RingtonePackage {

    private String uuid; //套装编号
    private String title; //标题
    private String img; //图片地址
    private String content; //介绍
    private List<MusicInfo> musics; //套装中的铃声，每首的 type 见 RingtonePackageTypeEnum

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public String getContent() {
        return content;
    }

    public List<MusicInfo> getMusics() {
        return musics;
    }
}
