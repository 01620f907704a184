/*
 * Binds an ad slot in the activity feed and stores the loaded ad on the ActivityBean itself,
 * choosing the source by the item's dspType: 1 takes the CSJ path and any other value the GDT
 * path. The ViewHolder acts as both the close listener and the visibility listener of the ad view.
 * When the view reports a source as not visible, the holder reloads the ad; if the item is still
 * empty, it flips dspType to the other source and rebinds. Closing marks the ad bean closed, so
 * later binds of the same item keep the slot hidden.
 */
package tech.quamerel.judourili.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ActivityBean
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class ActivityListDSPItemBinder(private val closeListener: DspCloseListener?, private var adPosition: Int) :
    ItemViewBinder<ActivityBean, ActivityListDSPItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: ActivityBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_feed_dsp_item, parent, false)
        return ViewHolder(view, closeListener, adPosition)
    }

    class ViewHolder(itemView: View, private var closeListener: DspCloseListener?, private var adPosition: Int) : RecyclerView.ViewHolder(itemView),
        DspVisibilityListener, DspCloseListener {

        private var activity: ActivityBean? = null

        /**
         * This bottom gap is applied only while an ad is shown; 10 dp is converted to pixels once
         * per holder.
         */
        private val paddingBottom = SizeUtils.dp2px(10f)

        override fun onGdtVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (activity?.dspType == 0) {
                    bind(activity)
                }
            } else {
                // Retry loading, falling back to CSJ when nothing is available
                if (activity?.dspType == 0) {
                    activity?.getAD()
                }
                // The source is switched only when the retry left the item empty. For example, a
                // GDT item (0) with no bean becomes 1, and the following bind tries CSJ.
                if (activity?.dspADBean == null) {
                    activity?.dspType = 1
                }
                bind(activity)
            }
        }

        override fun onClose() {
            activity?.dspADBean?.closed = true
            // Padding is cleared as well, so the collapsed slot leaves no 10 dp gap.
            itemView.setPadding(0, 0, 0, 0)
            adView.visibility = View.GONE
            closeListener?.onClose()
        }

        fun bind(item: ActivityBean?) {
            this.activity = item
            // A bound phone or an ad this item already closed hides the slot, and the early return
            // skips loading entirely.
            if (UserSessionUtil.isBindPhone() || activity?.dspADBean?.closed == true) {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
                return
            }
            // After this call a null dspADBean is treated as no ad, and the slot collapses in the
            // else branch.
            activity?.getAD()
            if (activity?.dspADBean != null) {
                itemView.setPadding(0, 0, 0, paddingBottom)
                adView.visibility = View.VISIBLE
                if (activity!!.dspType == 1) {
                    val ads =
                        CSJManager.getInstance().getAdList(adPosition)
                    // The shown bean is added to the manager's list for this adPosition before it
                    // is handed to the view.
                    ads.add((activity!!.dspADBean as CSJBean?)!!)
                    adView.setCSJBean(activity!!.dspADBean as CSJBean)
                } else {
                    val beans =
                        GDTManager.getInstance().getBeansForPosition(adPosition)
                    beans.add((activity!!.dspADBean as GDTBean?)!!)
                    adView.setGDTBean(activity!!.dspADBean as GDTBean)
                }
            } else {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
            }
        }

        override fun onCsjVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (activity?.dspType == 1) {
                    bind(activity)
                }
            } else {
                // Retry loading, falling back to GDT when nothing is available
                if (activity?.dspType == 1) {
                    activity?.getAD()
                }
                if (activity?.dspADBean == null) {
                    activity?.dspType = 0
                }
                bind(activity)
            }
        }

        private val adView: FeedDSPItemView

        /**
         * Registering this holder as both listeners lets the ad view trigger the close handling
         * and the retry and fallback logic above.
         */
        init {
            adView = itemView.findViewById(R.id.cl_feed_dsp_ad_container)
            adView.clickListener = this
            adView.adListener = this
        }
    }
}
