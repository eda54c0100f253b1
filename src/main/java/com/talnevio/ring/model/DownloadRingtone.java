/*
 * Holds one ringtone download as a serializable bean. It combines catalog data (name, ids,
 * per-carrier download paths and pay types, author, url, icon) with local progress fields (path,
 * size, completeSize, percent, state) and a FinalHttp handle. Apart from the two constructors,
 * every method is a plain getter or setter except getMusicPlayTime, which parses the stored text.
 * The telecom and mobile fields each have two accessor pairs with different capitalisation that
 * read and write the same field, so callers may use either spelling.
 */
package com.talnevio.ring.model;

import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.util.ToolsUtil;

import java.io.Serializable;

public class DownloadRingtone implements Serializable {

    private static final long serialVersionUID = 832114684612182654L;
    private String id;
    private String musicName;
    private String musicId;
    private String chinatelecom; //电信的铃声下载路径
    private String chinamobile; //移动的铃声下载路径
    /**
     * Third carrier path. Unlike the other two it has no pay-type field and is not a constructor
     * argument, so it is only set through setUnicom.
     */
    private String unicom;
    private String chinatelecomPayType; //电信支付类型
    private String chinamobilePayType; //移动支付类型
    private String author;
    private String url;

    /**
     * Kept as text and converted to a number on each call to getMusicPlayTime.
     */
    private String musicPlayTime;
    private String path;
    private long size;
    /**
     * Neither constructor supplies a real value; the full constructor stores null, so getFinalHttp
     * returns null until setFinalHttp is called.
     */
    private FinalHttp finalHttp;
    /**
     * state, percent and completeSize start at 0. They change only through their setters or, for
     * completeSize, through the full constructor.
     */
    private int state = 0;
    private int percent = 0;
    private long completeSize = 0;
    /**
     * Three flags, all false by default. setTypes replaces the array reference without copying or
     * checking its length, so code indexing 0..2 depends on what was passed in.
     */
    private boolean[] types = new boolean[3];
    private String icon;
    private boolean isCollected;

    /**
     * Leaves every field at its declared default, for example types as a new all-false
     * three-element array.
     */
    public DownloadRingtone() {
        super();
    }

    /**
     * Fills catalog and progress fields in one step, while id, unicom, path and musicPlayTime stay
     * null and isCollected stays false. It resets types, percent, state and finalHttp to the same
     * values their declarations already give.
     */
    public DownloadRingtone(String musicName, String musicid, String chinatelecom, String chinamobile,
                            String chinatelecomPayType, String chinamobilePayType, String author, String url, long completeSize, long size, String icon) {
        super();
        this.musicName = musicName;
        this.musicId = musicid;
        this.chinatelecom = chinatelecom;
        this.chinamobile = chinamobile;
        this.chinatelecomPayType = chinatelecomPayType;
        this.chinamobilePayType = chinamobilePayType;
        this.author = author;
        this.url = url;
        this.completeSize = completeSize;
        this.size = size;
        this.types = new boolean[3];
        this.icon = icon;
        this.percent = 0;
        this.state = 0;
        this.finalHttp = null;
    }

    /**
     * Returns 0 when ToolsUtil.isStringNullOrEmpty accepts the stored text, otherwise the
     * Double.parseDouble value, so "12.5" gives 12.5. Non-numeric text throws
     * NumberFormatException.
     */
    public double getMusicPlayTime() {
        return ToolsUtil.isStringNullOrEmpty(musicPlayTime) ? 0 : Double.parseDouble(musicPlayTime);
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

    public boolean[] getTypes() {
        return types;
    }

    public void setTypes(boolean types[]) {
        this.types = types;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public String getMusicId() {
        return musicId;
    }

    public void setMusicId(String musicId) {
        this.musicId = musicId;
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

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public FinalHttp getFinalHttp() {
        return finalHttp;
    }

    public void setFinalHttp(FinalHttp finalHttp) {
        this.finalHttp = finalHttp;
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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
     * Same field as getChinaTelecom. The lower-case pairs below mirror the camel-case pairs above
     * one for one, so a value set through either spelling is read back through the other.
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

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
