// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * initialize() would fetch the mediation settings; the settings server can't be reached, so once that try is over
 * the SDK goes on with its built-in defaults, which name no ad source: from then on the config counts as loaded and
 * the callbacks waiting for it are told (on the main thread). Every ad load then ends in its fail callback.
 */
public final class GMMediationAdSdk {
    private static final Set<GMSettingConfigCallback> callbacks = new LinkedHashSet<>();
    private static boolean configLoaded;

    private GMMediationAdSdk() {}

    public static void initialize(Context context, GMAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            configLoaded = true;
            for (GMSettingConfigCallback callback : new ArrayList<>(callbacks)) callback.configLoad();
        });
    }

    public static boolean configLoadSuccess() {
        return configLoaded;
    }

    /** Kept until unregistered; told when the config loads (never, if initialize was not called). */
    public static void registerConfigCallback(GMSettingConfigCallback callback) {
        callbacks.add(callback);
    }

    public static void unregisterConfigCallback(GMSettingConfigCallback callback) {
        callbacks.remove(callback);
    }
}
