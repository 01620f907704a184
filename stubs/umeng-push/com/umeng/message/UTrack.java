// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static final UTrack INSTANCE = new UTrack();

    public static UTrack getInstance() {
        return INSTANCE;
    }

    /** Would report the click to the push server; nothing to report to. */
    public void trackMfrPushMsgClick(UMessage message) {}
}
