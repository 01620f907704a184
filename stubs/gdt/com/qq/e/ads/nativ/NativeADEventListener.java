// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADClicked();

    void onADError(AdError error);

    void onADStatusChanged();
}
