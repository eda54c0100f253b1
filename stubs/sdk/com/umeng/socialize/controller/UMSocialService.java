/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 * It logs what the app sets up for sharing; nothing is posted to any platform.
 */
package com.umeng.socialize.controller;

import android.util.Log;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
    private static final String TAG = "UMSocialService";
    private String descriptor;
    private SocializeConfig config = new SocializeConfig();

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public void setShareContent(String content) {
        Log.d(TAG, descriptor + " share content: " + content);
    }

    public void setShareMedia(UMImage media) {
        Log.d(TAG, descriptor + " share image: " + media.getImageUrl());
    }

    public SocializeConfig getConfig() {
        return config;
    }
}
