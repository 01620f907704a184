// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api;

/** Why no ad came. */
public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() { return "AdError(" + code + ", " + message + ")"; }
}
