// Plain stand-in for the Pangle/CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTFeedAd extends TTNativeAd {
    int getImageMode();

    List<TTImage> getImageList();

    TTImage getIcon();

    String getTitle();

    String getDescription();
}
