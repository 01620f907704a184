// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.tag.TagManager;

/**
 * Everything here needs the push server: registering gets no device token, and alias, tags and the on/off switch
 * are kept by the server against that token, so each request reports failure (on the main thread).
 */
public class PushAgent {
    public static boolean DEBUG;
    private static PushAgent instance;
    static final String UNREACHABLE = "push server unreachable";
    private final TagManager tagManager = new TagManager();
    private UmengNotificationClickHandler notificationClickHandler;

    private PushAgent() {}

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent();
        return instance;
    }

    /** Only keys for the server; nothing to set up without it. */
    public static void setup(Context context, String appKey, String messageSecret) {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void register(UPushRegisterCallback callback) {
        // The real SDK calls onSuccess with the device token once the server answers; this stub
        // only ever calls onFailure, with code -1.
        post(() -> callback.onFailure("-1", UNREACHABLE));
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }

    /** Kept; it would be called for clicks on pushed notifications, and none arrive. */
    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    /** Would report the app start to the server; nothing to report to. */
    public void onAppStart() {}

    public void enable(IUmengCallback callback) {
        // In the real SDK enable and disable call onSuccess once the server switches push on or
        // off; here both only fail.
        if (callback != null) post(() -> callback.onFailure("-1", UNREACHABLE));
    }

    public void disable(IUmengCallback callback) {
        if (callback != null) post(() -> callback.onFailure("-1", UNREACHABLE));
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) post(() -> callback.onMessage(false, UNREACHABLE));
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        if (callback != null) post(() -> callback.onMessage(false, UNREACHABLE));
    }

    public TagManager getTagManager() {
        return tagManager;
    }
}
