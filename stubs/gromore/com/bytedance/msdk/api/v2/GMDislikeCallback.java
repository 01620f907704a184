// Plain stand-in for the GroMore ad mediation SDK (com.bytedance.msdk), an ad service that can't be had here: no ad is ever served.
package com.bytedance.msdk.api.v2;

public interface GMDislikeCallback {
    void onShow();

    void onSelected(int position, String value);

    void onRefuse();

    void onCancel();
}
