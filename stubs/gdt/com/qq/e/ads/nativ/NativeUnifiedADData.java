// Plain stand-in for the GDT ad SDK (com.qq.e), an ad service that can't be had here: no ad is ever served.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import java.util.List;

/** One loaded ad; the stand-in never loads any, so nothing implements this. */
public interface NativeUnifiedADData {
    int getAdPatternType();

    String getImgUrl();

    List<String> getImgList();

    String getIconUrl();

    String getTitle();

    String getDesc();

    String getCTAText();

    void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams params, List<View> clickViews);

    void bindCTAViews(List<View> views);

    void bindMediaView(MediaView mediaView, VideoOption option, NativeADMediaListener listener);

    void setNativeAdEventListener(NativeADEventListener listener);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void resume();

    void destroy();
}
