/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common.data;

/** One ringback tone of a list. */
public class ToneInfo {
    private String toneID;
    private String toneName;
    private String toneNameLetter;
    private String singerName;
    private String singerNameLetter;
    private String price;
    private String toneType;
    private String toneValidDay;

    public String getToneID() {
        return toneID;
    }

    public String getToneName() {
        return toneName;
    }

    public String getToneNameLetter() {
        return toneNameLetter;
    }

    public String getSingerName() {
        return singerName;
    }

    public String getSingerNameLetter() {
        return singerNameLetter;
    }

    public String getPrice() {
        return price;
    }

    public String getToneType() {
        return toneType;
    }

    public String getToneValidDay() {
        return toneValidDay;
    }
}
