// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): the refresh callback of PtrFrameLayout.
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {
    /** Asked when a downward drag starts at rest: may the frame start pulling the header? */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** The pull was released past the refresh offset (or autoRefresh ran): load now, then call refreshComplete(). */
    void onRefreshBegin(PtrFrameLayout frame);
}
