// Plain stand-in for the Umeng push SDK 6.5 (com.umeng.message), a push service that can't be had here: no push server is reachable.
package com.umeng.message.entity;

/** A pushed message; custom is the app's own payload. */
public class UMessage {
    /**
     * The real UMessage also has fields such as title, text and extra; this stub keeps only
     * custom.
     */
    public String custom;
}
