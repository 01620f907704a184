// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

/** A rendered express ad; the stand-in never makes one. */
public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void destroy() {
        removeAllViews();
    }
}
