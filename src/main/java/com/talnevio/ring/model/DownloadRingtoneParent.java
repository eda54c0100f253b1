package com.talnevio.ring.model;

/**
 * 下载项的保存形式（RingtoneHelper2 以 JSON 保存），与 DownloadRingtone 相同但不含下载用的 FinalHttp。
 * 两者由 MusicModelConvertTool 互相转换。
 */
public class DownloadRingtoneParent {

    private String id;
    private String musicId;
    private String musicName;
    private String author;
    private String url; //下载地址
    private String chinatelecom; //电信的铃声下载路径
    private String chinatelecomPayType; //电信支付类型
    private String chinamobile; //移动的铃声下载路径
    private String chinamobilePayType; //移动支付类型
    private String unicom;
    private String icon; //图标
    private String musicPlayTime; //时长（秒）
    private String path; //本地文件路径
    private long size;
    private int state; //下载状态
    private int percent; //下载百分比
    private long completeSize; //已下载字节数
    private boolean[] types; //设置类型：来电、闹钟、短信
    private boolean isCollected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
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

    public String getChinaTelecomPayType() {
        return chinatelecomPayType;
    }

    public void setChinaTelecomPayType(String chinatelecomPayType) {
        this.chinatelecomPayType = chinatelecomPayType;
    }

    public String getChinaMobile() {
        return chinamobile;
    }

    public void setChinaMobile(String chinamobile) {
        this.chinamobile = chinamobile;
    }

    public String getChinaMobilePayType() {
        return chinamobilePayType;
    }

    public void setChinaMobilePayType(String chinamobilePayType) {
        this.chinamobilePayType = chinamobilePayType;
    }

    public String getUnicom() {
        return unicom;
    }

    public void setUnicom(String unicom) {
        this.unicom = unicom;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getMusicPlayTime() {
        return musicPlayTime;
    }

    public void setMusicPlayTime(String musicPlayTime) {
        this.musicPlayTime = musicPlayTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public long getCompleteSize() {
        return completeSize;
    }

    public void setCompleteSize(long completeSize) {
        this.completeSize = completeSize;
    }

    public boolean[] getTypes() {
        return types;
    }

    public void setTypes(boolean[] types) {
        this.types = types;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }
}
