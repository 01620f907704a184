// Plain stand-in for the Pangle/CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.sdk.openadsdk;

public interface TTImage {
    String getImageUrl();
}
