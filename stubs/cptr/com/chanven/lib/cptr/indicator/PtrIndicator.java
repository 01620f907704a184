// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): the pull position handed to PtrUIHandler.
package com.chanven.lib.cptr.indicator;

public class PtrIndicator {
    int currentPosY;
    int lastPosY;
    int headerHeight;

    public int getCurrentPosY() { return currentPosY; }

    public int getLastPosY() { return lastPosY; }

    public int getHeaderHeight() { return headerHeight; }

    /** Pulled distance relative to the header height (0 when the header has no height). */
    public float getCurrentPercent() { return headerHeight == 0 ? 0f : currentPosY * 1f / headerHeight; }

    public void setHeaderHeight(int height) { headerHeight = height; }

    public void setCurrentPos(int pos) { lastPosY = currentPosY; currentPosY = pos; }
}
