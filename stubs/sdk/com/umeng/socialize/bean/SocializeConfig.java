/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 */
package com.umeng.socialize.bean;

import android.util.Log;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Arrays;

public class SocializeConfig {

    public void removePlatform(SHARE_MEDIA... platforms) {
        Log.d("SocializeConfig", "removed " + Arrays.toString(platforms));
    }

    /** No platform signs in through SSO in this build, so no request code has a handler. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return null;
    }
}
