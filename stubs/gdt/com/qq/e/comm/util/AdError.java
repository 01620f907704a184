// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.comm.util;

/** Why no ad came. */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() { return "AdError(" + errorCode + ", " + errorMsg + ")"; }
}
