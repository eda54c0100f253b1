/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 */
package com.umeng.socialize.sso;

import android.content.Intent;

public interface UMSsoHandler {

    void authorizeCallBack(int requestCode, int resultCode, Intent data);
}
