// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message;

import android.content.Context;
import com.umeng.message.entity.UMessage;

/** Handles clicks on pushed notifications; with no push server none are shown, so it is never called here. */
public class UmengNotificationClickHandler {
    public void dealWithCustomAction(Context context, UMessage message) {}
}
