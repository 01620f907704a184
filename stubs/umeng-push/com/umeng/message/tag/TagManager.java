// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message.tag;

import android.os.Handler;
import android.os.Looper;
import com.umeng.message.api.UPushTagCallback;
import com.umeng.message.common.inter.ITagManager;
import java.util.Collections;
import java.util.List;

/** Tags live on the push server; every request fails (on the main thread), reading gives no tags. */
public class TagManager {
    public void getTags(UPushTagCallback<List<String>> callback) {
        // The real SDK answers with the tags the server holds; this stub always fails with an
        // empty list.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMessage(false, Collections.emptyList()));
    }

    public void addTags(UPushTagCallback<ITagManager.Result> callback, String... tags) {
        fail(callback);
    }

    public void deleteTags(UPushTagCallback<ITagManager.Result> callback, String... tags) {
        fail(callback);
    }

    private static void fail(UPushTagCallback<ITagManager.Result> callback) {
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onMessage(false, null));
    }
}
