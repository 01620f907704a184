/*
 * LoadMoreFooter supplies the list footer for paging and switches it between a loading spinner, an
 * end marker and a no-network layout. The outer class keeps an integer state and creates its
 * FooterHolder lazily in getFooterHolder, passing that state to the holder as its mode. Later
 * setState calls reach the holder only if it already exists. The holder's views are set only in
 * attachFooter, which inflates the layout through the given FootViewHolder, so attachFooter must
 * run before any show, reset or visibility call.
 */
package loadmore

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SizeUtils
import footer.Footer
import tech.quamerel.judourili.R

class LoadMoreFooter : Footer {

    companion object

    /**
     * Stays null until getFooterHolder first runs; the private setter means only this class
     * creates it.
     */
    var holder: FooterHolder? = null
        private set

    /**
     * Kept here so that a state set before the holder exists is still applied when the holder is
     * created.
     */
    private var state = 0

    override fun getFooterHolder(): Footer.Holder {
        if (holder == null) {
            holder = FooterHolder()
            // setMode returns early when the value equals the holder's default of 0, so a stored
            // state of 0 changes nothing here.
            holder!!.setMode(state)
        }
        return holder!!
    }

    fun setState(state: Int) {
        this.state = state
        // With no holder yet, the new value is only stored in state.
        holder?.setMode(state)
    }

    class FooterHolder : Footer.Holder {

        lateinit var footerView: View
        lateinit var container: ConstraintLayout
        lateinit var dotView: View
        lateinit var noMoreTextView: TextView
        lateinit var noNetworkLayout: ConstraintLayout
        lateinit var footerBar: ProgressBar
        lateinit var onClickRefreshListener: View.OnClickListener

        // 0 shows the dot at the end, any other mode shows the "no more" text
        private var mode = 0

        /**
         * Becomes true once attachFooter has looked up the views; setMode checks it so it never
         * reads container before it is assigned.
         */
        private var ready = false

        override fun attachFooter(footViewHolder: Footer.FootViewHolder, onClickRefreshListener: View.OnClickListener) {
            footerView = footViewHolder.addFootView(R.layout.layout_loadmore)
            container = footerView.findViewById(R.id.cl_load_more_container)
            dotView = footerView.findViewById(R.id.view_dot)
            noMoreTextView = footerView.findViewById(R.id.tv_nomore)
            noNetworkLayout = footerView.findViewById(R.id.cl_loadmore_no_network)
            footerBar = footerView.findViewById(R.id.pb_progress)
            this.onClickRefreshListener = onClickRefreshListener
            ready = true

            // Mode 1 uses a taller footer
            if (mode == 1) {
                val layoutParams = container.layoutParams
                layoutParams.height = SizeUtils.dp2px(76F)
                container.layoutParams = layoutParams
            }

            // The footer starts in the loading layout, with the refresh listener set but hidden
            // until setFooterVisible(true) is called.
            this.resetLoading()
            setFooterVisible(false)
        }

        override fun showLoading() {
            dotView.visibility = View.GONE
            noMoreTextView.visibility = View.GONE
            noNetworkLayout.visibility = View.GONE
            footerBar.visibility = View.VISIBLE
            // Clearing the listener means a tap during loading does nothing; resetLoading shows
            // the same views but keeps the refresh listener.
            footerView.setOnClickListener(null)
        }

        override fun resetLoading() {
            dotView.visibility = View.GONE
            noMoreTextView.visibility = View.GONE
            noNetworkLayout.visibility = View.GONE
            footerBar.visibility = View.VISIBLE
            footerView.setOnClickListener(onClickRefreshListener)
        }

        override fun showEnd() {
            if (mode == 0) {
                dotView.visibility = View.VISIBLE
            } else {
                noMoreTextView.visibility = View.VISIBLE
            }
            noNetworkLayout.visibility = View.GONE
            footerBar.visibility = View.GONE
            footerView.setOnClickListener(null)
        }

        /**
         * Before attach, the mode is only stored, and attachFooter later resizes the container
         * only for mode 1. After attach, mode 1 sets a height of 76dp and any other mode 60dp. For
         * example, setMode(2) after attach gives a height of 60dp, and showEnd then shows the "no
         * more" text.
         */
        fun setMode(mode: Int) {
            if (this.mode == mode) {
                return
            }
            this.mode = mode
            if (ready) {
                if (mode == 1) {
                    val layoutParams = container.layoutParams
                    layoutParams.height = SizeUtils.dp2px(76F)
                    container.layoutParams = layoutParams
                } else {
                    val layoutParams = container.layoutParams
                    layoutParams.height = SizeUtils.dp2px(60F)
                    container.layoutParams = layoutParams
                }
            }
        }

        fun setFooterVisible(visible: Boolean) {
            footerView.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Shows the same end marker as showEnd but keeps the refresh listener, so tapping the
         * footer asks for another load.
         */
        fun showEndRetryable() {
            if (mode == 0) {
                dotView.visibility = View.VISIBLE
            } else {
                noMoreTextView.visibility = View.VISIBLE
            }
            noNetworkLayout.visibility = View.GONE
            footerBar.visibility = View.GONE
            footerView.setOnClickListener(onClickRefreshListener)
        }

    }

}
