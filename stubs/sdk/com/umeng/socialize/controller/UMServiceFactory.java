/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 */
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService(descriptor);
    }
}
