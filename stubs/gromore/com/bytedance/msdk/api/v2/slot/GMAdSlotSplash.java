// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2.slot;

/** What to ask for; no request goes out, so nothing is kept. */
public class GMAdSlotSplash {
    public static class Builder {
        public Builder setImageAdSize(int width, int height) { return this; }

        public Builder setSplashPreLoad(boolean preload) { return this; }

        public Builder setTimeOut(int millis) { return this; }

        public Builder setGMAdSlotGDTOption(GMAdSlotGDTOption option) { return this; }

        public Builder setSplashButtonType(int type) { return this; }

        public Builder setDownloadType(int type) { return this; }

        public GMAdSlotSplash build() { return new GMAdSlotSplash(); }
    }
}
