/*
 * A stand-in of the Umeng share SDK for this build; the real SDK can't be had.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private String imageUrl;

    public UMImage(Context context, String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
