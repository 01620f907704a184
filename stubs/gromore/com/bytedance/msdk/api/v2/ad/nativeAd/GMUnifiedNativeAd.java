// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2.ad.nativeAd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.slot.GMAdSlotNative;

public class GMUnifiedNativeAd {
    private boolean destroyed;

    public GMUnifiedNativeAd(Context context, String adUnitId) {}

    /** No ad source can be reached: ends, on the main thread, in onAdLoadedFail (code -1: this stand-in's own). */
    public void loadAd(GMAdSlotNative slot, GMNativeAdLoadCallback callback) {
        // slot is ignored; GroMore takes the ad count and size from it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onAdLoadedFail(new AdError(-1, "ad server unreachable, no ad"));
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
