/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common;

import android.content.Context;

import com.cmsc.cmmusic.common.data.QueryResult;
import com.cmsc.cmmusic.common.data.Result;

/** Monthly packages of a content provider: none is ordered, and ordering one is refused. */
public class CPManagerInterface {

    public static void openCPMonth(Context context, String serviceId, CMMusicCallback<Result> callback) {
        RingbackManagerInterface.refuse(callback, "openCPMonth " + serviceId);
    }

    public static QueryResult queryCPMonth(Context context, String serviceId) {
        return new QueryResult(RingbackManagerInterface.REFUSED, "未订购包月");
    }
}
