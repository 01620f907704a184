// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2.ad.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.bytedance.msdk.adapter.gdt.GdtNetworkRequestInfo;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.slot.GMAdSlotSplash;

public class GMSplashAd {
    private GMSplashAdListener listener;
    private boolean destroyed;

    public GMSplashAd(Activity activity, String adUnitId) {}

    public void setAdSplashListener(GMSplashAdListener listener) {
        this.listener = listener;
    }

    /** No ad source can be reached: ends, on the main thread, in onSplashAdLoadFail (code -1: this stand-in's own). */
    public void loadAd(GMAdSlotSplash slot, GdtNetworkRequestInfo fallback, GMSplashAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onSplashAdLoadFail(new AdError(-1, "ad server unreachable, no ad"));
        });
    }

    public void showAd(ViewGroup container) {
        // Fails at once; GroMore draws the loaded splash into container and reports it to
        // listener.
        if (listener != null) listener.onAdShowFail(new AdError(-1, "no ad loaded"));
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
