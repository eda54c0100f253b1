/*
 * Carries one menu entry's music and voice-description data as a serializable bean, with
 * per-carrier paths and pay types, play count, size, icon and a collected flag. Most methods are
 * plain accessors; the exceptions convert text to numbers, treating null, an empty string and the
 * literal text "null" as 0. setDes also overwrites content, so the order of setDes and setContent
 * calls decides which text getContent returns. Carrier fields have two accessor spellings backed
 * by the same field.
 */
package com.talnevio.ring.model;

import java.io.Serializable;

public class MenuDetail implements Serializable {

    private static final long serialVersionUID = -2840801133783099576L;
    private String musicName;
    private String musicUrl;
    private String musicUUID;
    private String chinatelecom;
    private String chinamobile;
    private String author;
    private int playCount;
    private String unicom;
    private String musicPlayTime;
    /**
     * Takes the value of des whenever setDes runs; a later setContent replaces it without touching
     * des.
     */
    private String content;
    private String recordTime;
    private String des; //菜单描述
    /**
     * Starts at 0 and changes only through setSize.
     */
    private long size = 0;
    private String recordUrl; //语音描述地址
    private long recordSize; //语音描述字节大小
    private String uploadTime; //上传日期
    private String chinatelecomPayType; //电信支付类型
    private String chinamobilePayType; //移动支付类型
    private String icon; //图标
    private boolean isCollected;

    public String getDes() {
        return des;
    }

    /**
     * Writes both des and content, so setDes("a") followed by getContent() gives "a" until
     * setContent is called.
     */
    public void setDes(String des) {
        this.des = des;
        this.content = des;
    }

    public String getChinaTelecomPayType() {
        return chinatelecomPayType;
    }

    public void setChinaTelecomPayType(String chinatelecomPayType) {
        this.chinatelecomPayType = chinatelecomPayType;
    }

    public String getChinaMobilePayType() {
        return chinamobilePayType;
    }

    public void setChinaMobilePayType(String chinamobilePayType) {
        this.chinamobilePayType = chinamobilePayType;
    }

    /**
     * Returns 0 for null, "" or "null", otherwise the Double.parseDouble value, so "3.5" gives
     * 3.5. Any other non-numeric text throws NumberFormatException.
     */
    public double getRecordTime() {
        return (recordTime == null || recordTime.equals("") || recordTime.equals("null")) ? 0 : Double.parseDouble(recordTime);
    }

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public long getRecordSize() {
        return recordSize;
    }

    /**
     * Text overload: null, "" or "null" store 0, and anything else goes through Long.parseLong, so
     * "2048" stores 2048. Text with a decimal point or spaces throws NumberFormatException. The
     * long overload further down sets the field directly.
     */
    public void setRecordSize(String recordSize) {
        if (recordSize == null || recordSize.equals("") || recordSize.equals("null")) {
            this.recordSize = 0;
        } else {
            this.recordSize = Long.parseLong(recordSize);
        }
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRecordUrl() {
        return recordUrl;
    }

    public void setRecordUrl(String recordUrl) {
        this.recordUrl = recordUrl;
    }

    public String getMusicUrl() {
        return musicUrl;
    }

    public void setMusicUrl(String musicUrl) {
        this.musicUrl = musicUrl;
    }

    public String getMusicUUID() {
        return musicUUID;
    }

    public void setMusicUUID(String musicUUID) {
        this.musicUUID = musicUUID;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public String getChinaTelecom() {
        return chinatelecom;
    }

    public void setChinaTelecom(String chinatelecom) {
        this.chinatelecom = chinatelecom;
    }

    public String getChinaMobile() {
        return chinamobile;
    }

    public void setChinaMobile(String chinamobile) {
        this.chinamobile = chinamobile;
    }

    public String getUnicom() {
        return unicom;
    }

    public void setUnicom(String unicom) {
        this.unicom = unicom;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    /**
     * Uses the same conversion rules as getRecordTime, applied to musicPlayTime, so "null" gives 0
     * and "42" gives 42.0.
     */
    public double getMusicPlayTime() {
        return (musicPlayTime == null || musicPlayTime.equals("") || musicPlayTime.equals("null")) ? 0 : Double.parseDouble(musicPlayTime);
    }

    public void setMusicPlayTime(String musicPlayTime) {
        this.musicPlayTime = musicPlayTime;
    }

    /**
     * Lower-case spellings of the carrier accessors. Each pair reads and writes the same field as
     * its camel-case counterpart above.
     */
    public String getChinatelecom() {
        return chinatelecom;
    }

    public void setChinatelecom(String chinatelecom) {
        this.chinatelecom = chinatelecom;
    }

    public String getChinamobile() {
        return chinamobile;
    }

    public void setChinamobile(String chinamobile) {
        this.chinamobile = chinamobile;
    }

    public String getChinatelecomPayType() {
        return chinatelecomPayType;
    }

    public void setChinatelecomPayType(String chinatelecomPayType) {
        this.chinatelecomPayType = chinatelecomPayType;
    }

    public String getChinamobilePayType() {
        return chinamobilePayType;
    }

    public void setChinamobilePayType(String chinamobilePayType) {
        this.chinamobilePayType = chinamobilePayType;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Numeric overload of setRecordSize that skips the text parsing and its null and "null"
     * handling.
     */
    public void setRecordSize(long recordSize) {
        this.recordSize = recordSize;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

}
