/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.init;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

/** Initialises at once: there is no carrier service behind this build to register with. */
public class InitCmmInterface {
    private static final String TAG = "InitCmmInterface";

    public static void initSDK(Context context) {
        Log.d(TAG, "initSDK");
    }

    public static Hashtable<String, String> initCmmEnv(Context context) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("code", "0");
        table.put("desc", "initialised");
        return table;
    }

    public static void exitApp() {
        Log.d(TAG, "exitApp");
    }
}
