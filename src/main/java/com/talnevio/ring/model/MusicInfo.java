/*
 * Describes one music item as a serializable bean. It holds identity, upload time, full and short
 * urls, per-carrier paths and pay types, size, author, play count, a tag and type,
 * ringtone-package image, title and content, icon, collected flag, free text and a path. Nearly
 * every method is a plain accessor; getMusicPlayTime and getTag parse stored text on each call,
 * and toString builds a one-line summary. Telecom and mobile fields have two accessor spellings
 * over the same field.
 */
package com.talnevio.ring.model;

import com.talnevio.ring.util.ToolsUtil;

import java.io.Serializable;

public class MusicInfo implements Serializable {

    private static final long serialVersionUID = 5233667115518369376L;
    private String uuid; //UUID
    private String musicName; //音乐名称
    private String uploadTime; // 上传日期
    private String url; //url
    private String shortURL; //短url
    private String chinatelecom; //电信的铃声下载路径
    private String chinatelecomPayType; //电信支付类型
    private String chinamobile; //移动的铃声下载路径
    private String chinamobilePayType; //移动支付类型
    private String unicom; //联通的铃声下载路径
    private long size; // 文件大小
    private String author; //作者
    /**
     * Stored as text; getMusicPlayTime parses it on every read, so a bad value only fails when it
     * is read.
     */
    private String musicPlayTime;
    private int playCount; //播放次数
    /**
     * Kept as text; getTag turns it into an int on each call.
     */
    private String tag;
    private String type;
    private String ringtonePackageImg; //专辑图片地址
    private String ringtonePackageTitle;//专辑标题
    private String ringtonePackageContent;//铃声包内容
    private String icon;//图标
    private boolean isCollected;
    private String content;
    private String path;

    /**
     * The property is named ShortUrl here while the field is shortURL; both methods read and write
     * that one field.
     */
    public String getShortUrl() {
        return shortURL;
    }

    public void setShortUrl(String shortUrl) {
        this.shortURL = shortUrl;
    }

    /**
     * Returns 0 when ToolsUtil.isStringNullOrEmpty accepts the stored text, otherwise
     * Double.parseDouble of it, so "180" gives 180.0. Non-numeric text throws
     * NumberFormatException.
     */
    public double getMusicPlayTime() {
        return ToolsUtil.isStringNullOrEmpty(musicPlayTime) ? 0 : Double.parseDouble(musicPlayTime);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMusicPlayTime(String musicPlayTime) {
        this.musicPlayTime = musicPlayTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getUnicom() {
        return unicom;
    }

    public void setUnicom(String unicom) {
        this.unicom = unicom;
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
     * Returns -1 for null or "" and Integer.parseInt otherwise, so "3" gives 3. Only those two
     * cases are handled, so text such as "null", " 3" or "2.0" throws NumberFormatException.
     */
    public int getTag() {
        return (tag != null && !tag.equals("")) ? Integer.parseInt(tag) : -1;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Lower-case carrier accessors. Each pair shares its field with the camel-case pair above, so
     * a value set through one is read back through the other.
     */
    public String getChinatelecom() {
        return chinatelecom;
    }

    public void setChinatelecom(String chinatelecom) {
        this.chinatelecom = chinatelecom;
    }

    public String getChinatelecomPayType() {
        return chinatelecomPayType;
    }

    public void setChinatelecomPayType(String chinatelecomPayType) {
        this.chinatelecomPayType = chinatelecomPayType;
    }

    public String getChinamobile() {
        return chinamobile;
    }

    public void setChinamobile(String chinamobile) {
        this.chinamobile = chinamobile;
    }

    public String getChinamobilePayType() {
        return chinamobilePayType;
    }

    public void setChinamobilePayType(String chinamobilePayType) {
        this.chinamobilePayType = chinamobilePayType;
    }

    public String getRingtonePackageImg() {
        return ringtonePackageImg;
    }

    public void setRingtonePackageImg(String ringtonePackageImg) {
        this.ringtonePackageImg = ringtonePackageImg;
    }

    public String getRingtonePackageTitle() {
        return ringtonePackageTitle;
    }

    public void setRingtonePackageTitle(String ringtonePackageTitle) {
        this.ringtonePackageTitle = ringtonePackageTitle;
    }

    public String getRingtonePackageContent() {
        return ringtonePackageContent;
    }

    public void setRingtonePackageContent(String ringtonePackageContent) {
        this.ringtonePackageContent = ringtonePackageContent;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Lists the raw musicPlayTime and tag strings rather than their parsed values. It leaves out
     * the ringtone-package fields, icon, isCollected, content and path.
     */
    @Override
    public String toString() {
        return "MusicInfo [uuid=" + uuid + ", musicName=" + musicName + ", uploadTime=" + uploadTime + ", url=" + url
                + ", shortURL=" + shortURL + ", chinatelecom=" + chinatelecom + ", chinatelecomPayType="
                + chinatelecomPayType + ", chinamobile=" + chinamobile + ", chinamobilePayType=" + chinamobilePayType
                + ", size=" + size + ", author=" + author + ", playCount=" + playCount + ", unicom=" + unicom
                + ", musicPlayTime=" + musicPlayTime + ", tag=" + tag + ", type=" + type + "]";
    }

}
