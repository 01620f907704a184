// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): a header that follows the pull state.
package com.chanven.lib.cptr;

import com.chanven.lib.cptr.indicator.PtrIndicator;

public interface PtrUIHandler {
    /** Back at rest after a refresh or an aborted pull. */
    void onUIReset(PtrFrameLayout frame);

    /** A pull (or autoRefresh) started. */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    /** The header moved; status is one of PtrFrameLayout.PTR_STATUS_*. */
    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator);
}
