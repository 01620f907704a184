// Plain stand-in for the LinkedME deep-link SDK (com.microquation.linkedme.android), a service that can't be had here: no link server is reachable.
package com.microquation.linkedme.android;

import android.content.Context;

/**
 * The real SDK asks its server which deep link opened the app and then starts the handle activity with the link's
 * LinkProperties. The server can't be reached, so no link is ever resolved and the handle activity is never started;
 * the settings below only steer that resolving, so they have nothing to act on.
 */
public class LinkedME {
    private static final LinkedME INSTANCE = new LinkedME();

    private LinkedME() {}

    /**
     * Context and key are ignored here, whereas the SDK's own call sets it up with that app key.
     */
    public static LinkedME getInstance(Context context, String key) {
        return INSTANCE;
    }

    public static LinkedME getInstance() {
        return INSTANCE;
    }

    public void setClipboardSwitch(boolean on) {}

    public void setImmediate(boolean immediate) {}

    public void setPrivacyStatus(boolean agreed) {}

    public void setHandleActivity(String activityClassName) {}
}
