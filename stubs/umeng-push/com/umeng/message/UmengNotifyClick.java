// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import com.umeng.message.entity.UMessage;

/**
 * Reads a push message out of the intent that a vendor push channel's notification click opens. No push channel
 * delivers here, so no intent carries one and onMessage is never called.
 */
public abstract class UmengNotifyClick {
    public abstract void onMessage(UMessage message);

    public void onCreate(Activity activity, Intent intent) {}

    public void onNewIntent(Intent intent) {}
}
