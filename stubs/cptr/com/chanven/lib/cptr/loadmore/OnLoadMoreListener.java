// Stand-in for chanven CommonPullToRefresh (com.chanven.lib:cptr, not served by any registry): called when the list reaches its end.
package com.chanven.lib.cptr.loadmore;

public interface OnLoadMoreListener {
    void loadMore();
}
