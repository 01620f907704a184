// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2.ad.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo;

public class GMRewardAd {
    private GMRewardedAdListener listener;
    private boolean destroyed;

    public GMRewardAd(Activity activity, String adUnitId) {}

    /** No ad source can be reached: ends, on the main thread, in onRewardVideoLoadFail (code -1: this stand-in's own). */
    public void loadAd(GMAdSlotRewardVideo slot, GMRewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onRewardVideoLoadFail(new AdError(-1, "ad server unreachable, no ad"));
        });
    }

    /** Nothing ever loads, so never ready. */
    public boolean isReady() {
        return false;
    }

    public void setRewardAdListener(GMRewardedAdListener listener) {
        this.listener = listener;
    }

    public void showRewardAd(Activity activity) {
        // Fails at once, even after a load; GroMore plays the loaded video and reports its
        // progress to listener.
        if (listener != null) listener.onRewardedAdShowFail(new AdError(-1, "no ad loaded"));
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
