/*
 * A stand-in of the China Mobile music SDK (carrier billing) for this build; the real SDK can't be had.
 */
package com.cmsc.cmmusic.common;

public interface CMMusicCallback<T> {

    void operationResult(T result);
}
