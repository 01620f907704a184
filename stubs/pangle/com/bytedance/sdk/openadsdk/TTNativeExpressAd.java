// Plain stand-in for the Pangle/CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.sdk.openadsdk;

import android.view.View;

/** One loaded express ad; the stand-in never loads any, so nothing implements this. */
public interface TTNativeExpressAd {
    void setExpressInteractionListener(ExpressAdInteractionListener listener);

    void render();

    View getExpressAdView();

    void destroy();

    interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }
}
