// Plain stand-in for the Umeng vendor push channels (org.android.agoo.*), push services that can't be had here.
package org.android.agoo.oppo;

import android.content.Context;

public final class OppoRegister {
    private OppoRegister() {}

    /** Would hand the device to the vendor's push service; that service is not on this device, so nothing is registered. */
    public static void register(Context context, String appKey, String appSecret) {}
}
