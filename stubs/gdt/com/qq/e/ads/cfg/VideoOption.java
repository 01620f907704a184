// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.ads.cfg;

/** Video playback settings; they would only matter to an ad that plays, so none are kept. */
public class VideoOption {
    public static class Builder {
        public Builder setAutoPlayPolicy(int policy) { return this; }

        public Builder setAutoPlayMuted(boolean muted) { return this; }

        public Builder setDetailPageMuted(boolean muted) { return this; }

        public Builder setNeedCoverImage(boolean need) { return this; }

        public Builder setNeedProgressBar(boolean need) { return this; }

        public Builder setEnableDetailPage(boolean enable) { return this; }

        public Builder setEnableUserControl(boolean enable) { return this; }

        public VideoOption build() { return new VideoOption(); }
    }
}
