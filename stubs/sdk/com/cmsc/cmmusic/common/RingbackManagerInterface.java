/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cmsc.cmmusic.common.data.CrbtListRsp;
import com.cmsc.cmmusic.common.data.CrbtOpenCheckRsp;
import com.cmsc.cmmusic.common.data.Result;
import com.cmsc.cmmusic.common.data.ToneInfo;

import java.util.ArrayList;

/**
 * Ringback tones of the user's line. No billing can be made here, so every line is one without
 * the ringback function: nothing is open, the lists are empty, and orders and gifts are refused.
 * Answers to callbacks arrive on the main thread, as the SDK's own payment screens would give them.
 */
public class RingbackManagerInterface {
    /** Code of every answer that is not a success. */
    static final String REFUSED = "-1";

    public static void openRingback(Context context, CMMusicCallback<Result> callback) {
        refuse(callback, "openRingback");
    }

    public static void buyRingBack(Context context, String musicId, CMMusicCallback<Result> callback) {
        refuse(callback, "buyRingBack " + musicId);
    }

    public static void giveRingBack(Context context, String musicId, String phone, CMMusicCallback<Result> callback) {
        refuse(callback, "giveRingBack " + musicId + " to " + phone);
    }

    public static CrbtOpenCheckRsp crbtOpenCheck(Context context, String mobile) {
        return new CrbtOpenCheckRsp(REFUSED, "彩铃功能未开通");
    }

    public static CrbtListRsp getCrbtBox(Context context) {
        return new CrbtListRsp("000000", "", new ArrayList<ToneInfo>());
    }

    public static CrbtListRsp getDefaultCrbt(Context context, String mobile) {
        return new CrbtListRsp("000000", "", new ArrayList<ToneInfo>());
    }

    public static Result setDefaultCrbt(Context context, String toneId) {
        return new Result(REFUSED, "铃音盒中没有该彩铃");
    }

    public static Result deletePersonRing(Context context, String toneId) {
        return new Result(REFUSED, "铃音盒中没有该彩铃");
    }

    static void refuse(final CMMusicCallback<Result> callback, String order) {
        Log.d("CMMusic", "refused: " + order);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.operationResult(new Result(REFUSED, "本版本不支持中国移动计费"));
            }
        });
    }
}
