/*
 * Keeps app-wide state in static fields shared by every caller in the process: the current
 * UserInfo, a lazily built AudioTrackPlayer, an AudioTrack slot, message and egg flags, and a
 * sharing controller created once when the class loads. Values persist until a setter, or a direct
 * assignment to a public field, replaces them.
 */
package com.talnevio.ring.config;

import android.content.Context;
import android.media.AudioTrack;

import com.talnevio.ring.model.UserInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 保存用户信息
 */
public class UserConstants {
    //当前用户信息
    private static  UserInfo userInfo;
    // 播放器
    private static AudioTrackPlayer player = null;
    private static AudioTrack audioTrack = null;

    public static String lastSmsContent = "";

    /**
     * 是否有彩蛋
     * */
    private static boolean hasEggs = false;

    /**
     * 是否有新反馈消息
     * */
    public static boolean hasNewFeedbackMessage = false;

    /**
     * 是否有新推送消息
     * */
    public static boolean hasNewPushMessage = false;

    public static boolean isCmmInitSuccessful=false;

    public static AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public static void setAudioTrack(AudioTrack audioTrack) {
        UserConstants.audioTrack = audioTrack;
    }

    /**
     * 友盟分享框
     */
    public final static UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    /**
     * Builds the player on the first call using that call's context, then returns the same
     * instance afterwards and ignores any later context.
     */
    public static AudioTrackPlayer getPlayer(Context context) {
        if (player == null) {

            player = new AudioTrackPlayer(context);
        }

        return player;
    }

    public static boolean isHasEggs() {
        return hasEggs;
    }

    public static void setHasEggs(boolean hasEggs) {
        UserConstants.hasEggs = hasEggs;
    }

    /**
     * Returns null until setUserInfo has been called.
     */
    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(UserInfo userInfo) {
        UserConstants.userInfo = userInfo;
    }

}
