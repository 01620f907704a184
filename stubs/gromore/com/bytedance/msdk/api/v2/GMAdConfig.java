// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2;

/** Start-up settings; they would only matter to the unreachable service, so none are kept. */
public class GMAdConfig {
    public static class Builder {
        public Builder setAppId(String appId) { return this; }

        public Builder setAppName(String appName) { return this; }

        public Builder setDebug(boolean debug) { return this; }

        public Builder setPublisherDid(String did) { return this; }

        public Builder setOpenAdnTest(boolean open) { return this; }

        public Builder setPrivacyConfig(GMPrivacyConfig config) { return this; }

        public Builder setPangleOption(GMPangleOption option) { return this; }

        public GMAdConfig build() { return new GMAdConfig(); }
    }
}
