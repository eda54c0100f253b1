package com.talnevio.ring.model;

/**
 * 手机联系人
 */
public class Contacts {

    private long id; //联系人编号（CONTACT_ID）
    private String name; //姓名
    private String nameSpelling; //姓名拼音
    private String tel; //电话号码，多个以“, ”分隔
    private String currentRingtone; //当前来电铃声名称
    private boolean appInstalled; //是否安装了本应用

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameSpelling() {
        return nameSpelling;
    }

    public void setNameSpelling(String nameSpelling) {
        this.nameSpelling = nameSpelling;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCurrentRingtone() {
        return currentRingtone;
    }

    public void setCurrentRingtone(String currentRingtone) {
        this.currentRingtone = currentRingtone;
    }

    public void setAppInstalled(boolean appInstalled) {
        this.appInstalled = appInstalled;
    }
}
