/*
 * Binds a feed status item that may carry a GDT or CSJ ad, showing or hiding the ad container
 * along with its bottom padding. Each ViewHolder keeps the StatusBean it last bound and the
 * position given to the binder. It registers itself as the FeedDSPItemView's listener and rebinds
 * on close and visibility events. When one network reports no ad, the holder calls getAD on the
 * bean again. If dspADBean is still null, it switches dspType to the other network and rebinds.
 */
package tech.quamerel.judourili.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class StatusListDSPItemBinder(private val closeListener: DspCloseListener?, private val position: Int) : ItemViewBinder<StatusBean, StatusListDSPItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, statusBean: StatusBean) {
        holder.bind(statusBean)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val view = inflater.inflate(R.layout.layout_feed_dsp_item, parent, false)
        return ViewHolder(view, closeListener, position)
    }

    class ViewHolder(itemView: View, closeListener: DspCloseListener?, position: Int): RecyclerView.ViewHolder(itemView),
        DspVisibilityListener, DspCloseListener {

        private var statusBean: StatusBean? = null
        /**
         * 10dp in pixels. It is used as bottom padding only while an ad is shown, and every path
         * that hides the ad resets padding to zero.
         */
        private val paddingBottom = SizeUtils.dp2px(10f)
        private val adView = itemView.findViewById<FeedDSPItemView>(R.id.cl_feed_dsp_ad_container)
        private var closeListener: DspCloseListener? = closeListener
        private var position: Int = position

        init {
            // The holder takes the view's close and ad callbacks, which route to onClose and the
            // two visibility methods.
            adView.clickListener = this
            adView.adListener = this
        }

        fun bind(statusBean: StatusBean?) {
            this.statusBean = statusBean
            // Because onClose sets closed on the bean rather than the view, a closed ad stays
            // hidden on every later rebind, even after the holder is recycled.
            if (UserSessionUtil.isBindPhone() || statusBean?.dspADBean?.closed == true) {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
                return
            }
            statusBean?.let {
                it.getAD()
                if (it.dspADBean != null) {
                    itemView.setPadding(0, 0, 0, paddingBottom)
                    adView.visibility = View.VISIBLE
                    // dspType 为 1 时是穿山甲广告，否则为广点通广告
                    if (it.dspType != 1) {
                        // On every bind the bean is appended to the manager's list for this
                        // binder's position, then handed to the view.
                        val list = GDTManager.getInstance().getBeansForPosition(position)
                        list.add(it.dspADBean as GDTBean)
                        adView.setGDTBean(it.dspADBean as GDTBean)
                    } else {
                        val list = CSJManager.getInstance().getAdList(position)
                        list.add(it.dspADBean as CSJBean)
                        adView.setCSJBean(it.dspADBean as CSJBean)
                    }
                } else {
                    itemView.setPadding(0, 0, 0, 0)
                    adView.visibility = View.GONE
                }
            } ?: kotlin.run {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
            }
        }

        override fun onClose() {
            statusBean?.dspADBean?.closed = true
            itemView.setPadding(0, 0, 0, 0)
            adView.visibility = View.GONE
            closeListener?.onClose()
        }

        override fun onGdtVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (statusBean?.dspType == 0) {
                    bind(statusBean)
                }
            } else {
                // Local copy so the compiler can smart-cast the mutable field.
                val statusBean = statusBean
                if (statusBean != null && statusBean.dspType == 0) {
                    statusBean.getAD()
                }

                // 没有广点通广告时改用穿山甲广告
                if (statusBean?.dspADBean == null) {
                    statusBean?.dspType = 1
                }
                bind(statusBean)
            }
        }

        override fun onCsjVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (statusBean?.dspType == 1) {
                    bind(statusBean)
                }
            } else {
                val statusBean = statusBean
                if (statusBean != null && statusBean.dspType == 1) {
                    statusBean.getAD()
                }

                // 没有穿山甲广告时改用广点通广告
                if (statusBean?.dspADBean == null) {
                    statusBean?.dspType = 0
                }
                bind(statusBean)
            }
        }
    }
}
