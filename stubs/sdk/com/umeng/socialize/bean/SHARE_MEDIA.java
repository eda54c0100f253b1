/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    RENREN, DOUBAN
}
