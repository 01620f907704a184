// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2.slot;

/** What to ask for; no request goes out, so nothing is kept. */
public class GMAdSlotNative {
    public static class Builder {
        public Builder setGMAdSlotGDTOption(GMAdSlotGDTOption option) { return this; }

        public Builder setAdStyleType(int type) { return this; }

        public Builder setImageAdSize(int width, int height) { return this; }

        public Builder setAdCount(int count) { return this; }

        public Builder setBidNotify(boolean notify) { return this; }

        public GMAdSlotNative build() { return new GMAdSlotNative(); }
    }
}
