/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common.data;

import java.util.List;

/** A list of ringback tones: the ringtone box, or the tone set as default. */
public class CrbtListRsp extends Result {
    private List<ToneInfo> toneInfos;

    public CrbtListRsp(String resCode, String resMsg, List<ToneInfo> toneInfos) {
        super(resCode, resMsg);
        this.toneInfos = toneInfos;
    }

    public List<ToneInfo> getToneInfos() {
        return toneInfos;
    }
}
