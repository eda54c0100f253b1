/*
 * Declares an empty class with no fields or methods.
 */
package com.talnevio.ring.dialog;

public class RingToneDialogCU {
}
