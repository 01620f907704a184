// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2;

/** What the app lets the SDK read; the app answers each question. */
public abstract class GMPrivacyConfig {
    public abstract boolean appList();

    public abstract boolean isCanUsePhoneState();

    public abstract String getAndroidId();

    public abstract boolean isCanUseLocation();
}
