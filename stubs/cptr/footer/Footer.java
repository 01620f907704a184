// Stand-in for chanven CommonPullToRefresh's load-more view factory (com.chanven.lib:cptr, not served by any
// registry), under the name the app imports: PtrFrameLayout.setFooterView takes one, asks it for a holder once
// load-more is enabled, lets the holder add its view to the list's RecyclerAdapterWithHF, and drives its states.
package footer;

import android.view.View;

public interface Footer {
    Holder getFooterHolder();

    interface Holder {
        /** Adds the footer view through footViewHolder; onClickRefreshListener starts a load-more when clicked. */
        void attachFooter(FootViewHolder footViewHolder, View.OnClickListener onClickRefreshListener);

        void showLoading();

        /** Idle, more can be loaded. */
        void resetLoading();

        /** Nothing more to load. */
        void showEnd();
    }

    interface FootViewHolder {
        /** Inflates the layout and appends it as a footer row of the list; returns the inflated view. */
        View addFootView(int layoutId);
    }
}
