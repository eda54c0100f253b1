package com.talnevio.ring.model;

/**
 * 中国移动彩铃（铃音盒中的一项，来自移动音乐SDK的 ToneInfo）
 */
public class ChinaMobileMusic {

    private String toneID; //彩铃编号
    private String toneName; //彩铃名称
    private String toneNameLetter;
    private String singerName; //歌手
    private String singerNameLetter;
    private String price; //价格
    private String toneType;
    private String toneValidDay; //有效期

    public String getToneID() {
        return toneID;
    }

    public void setToneID(String toneID) {
        this.toneID = toneID;
    }

    public String getToneName() {
        return toneName;
    }

    public void setToneName(String toneName) {
        this.toneName = toneName;
    }

    public void setToneNameLetter(String toneNameLetter) {
        this.toneNameLetter = toneNameLetter;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public void setSingerNameLetter(String singerNameLetter) {
        this.singerNameLetter = singerNameLetter;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setToneType(String toneType) {
        this.toneType = toneType;
    }

    public void setToneValidDay(String toneValidDay) {
        this.toneValidDay = toneValidDay;
    }
}
