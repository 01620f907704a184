// Plain stand-in for the Pangle/CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

public final class TTAdSdk {
    private static final String UNREACHABLE = "ad server unreachable, no ad";
    /** The ad server can't be reached: every request ends, on the main thread, in onError (code -1: this stand-in's own). */
    private static final TTAdNative AD_NATIVE = new TTAdNative() {
        @Override
        public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(-1, UNREACHABLE));
        }

        @Override
        public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(-1, UNREACHABLE));
        }
    };
    private static final TTAdManager AD_MANAGER = context -> AD_NATIVE;

    private TTAdSdk() {}

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
