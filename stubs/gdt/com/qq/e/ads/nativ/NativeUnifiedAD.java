// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.qq.e.comm.util.AdError;

public class NativeUnifiedAD {
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.listener = listener;
    }

    /** The ad server can't be reached, so every request ends, on the main thread, in onNoAD (code -1: this stand-in's own). */
    public void loadData(int count) {
        // count is ignored; the GDT SDK requests up to count ads.
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(-1, "ad server unreachable, no ad")));
    }
}
