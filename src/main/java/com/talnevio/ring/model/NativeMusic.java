package com.talnevio.ring.model;

/**
 * 本地（SD卡）歌曲
 */
public class NativeMusic {

    private String name; //文件名
    private String absolutePath; //文件绝对路径
    private String sortLetter; //排序首字母，A-Z 或 #
    private String author; //作者
    private long size; //文件大小
    private int playTime; //时长（秒）
    private long lastModified; //最后修改时间

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
