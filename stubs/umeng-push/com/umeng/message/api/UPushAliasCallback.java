// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
