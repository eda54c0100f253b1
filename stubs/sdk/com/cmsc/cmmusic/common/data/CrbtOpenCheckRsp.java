/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common.data;

/** Whether a line has the ringback function open ("000000") or not. */
public class CrbtOpenCheckRsp extends Result {

    public CrbtOpenCheckRsp(String resCode, String resMsg) {
        super(resCode, resMsg);
    }
}
