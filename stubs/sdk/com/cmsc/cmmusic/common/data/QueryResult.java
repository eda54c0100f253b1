/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common.data;

/** Whether a monthly package is ordered ("000000") or not. */
public class QueryResult extends Result {

    public QueryResult(String resCode, String resMsg) {
        super(resCode, resMsg);
    }
}
