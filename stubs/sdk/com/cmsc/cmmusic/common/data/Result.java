/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common.data;

/** An answer of the SDK: "000000" is success, any other code comes with a message. */
public class Result {
    private String resCode;
    private String resMsg;

    public Result(String resCode, String resMsg) {
        this.resCode = resCode;
        this.resMsg = resMsg;
    }

    public String getResCode() {
        return resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + resCode + ", " + resMsg + "]";
    }
}
