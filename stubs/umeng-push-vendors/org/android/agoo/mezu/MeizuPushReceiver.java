// Plain stand-in for the Umeng vendor push channels (org.android.agoo.*), push services that can't be had here.
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the vendor push service's broadcasts; no such service runs here, so whatever comes is ignored. */
public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
}
