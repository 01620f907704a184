/*
 * Binds an ADBean into a detail-page ad row of a MultiType list and shows either a GDT or a CSJ ad
 * bean inside DetailDSPItemView, chosen by dspType. The binder passes its listener and fixed
 * position to each ViewHolder it creates. The holder registers itself as the view's click and
 * visibility callback. When the view reports the current kind of ad as invalid, the holder asks
 * the bean for a fresh ad through getDetailAD; if none arrives, it switches dspType to the other
 * kind and rebinds. Clicks and closes are forwarded to the outer AdListener.
 */
package tech.quamerel.judourili.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class DetailDSPItemBinder(
    private val listener: AdListener?,
    private var position: Int
) :
    ItemViewBinder<ADBean, DetailDSPItemBinder.ViewHolder>() {

    class ViewHolder(
        itemView: View,
        private var listener: AdListener?,
        private var position: Int
    ) : RecyclerView.ViewHolder(itemView), DspVisibilityListener, AdListener {

        /**
         * Kept so that later visibility callbacks can rebind the same item without the adapter.
         */
        private var adBean:ADBean ?= null

        private val adView: DetailDSPItemView = itemView.findViewById(R.id.cl_detail_dsp_ad_container)

        /**
         * These callbacks are set before any bind, so a callback with no bean yet runs bind(null),
         * which hides the row because dspADBean is null.
         */
        init {
            adView.clickListener = this
            adView.adListener = this
        }

        override fun onAdClick() {
            listener?.onAdClick()
        }

        /**
         * Only acts on rebinds while the bean is on the GDT path (dspType 0).
         */
        override fun onGdtVisibilityChanged(isValid: Boolean) {
            if (isValid) {
                if (adBean != null && adBean?.dspType == 0) {
                    bind(adBean)
                }
            } else {
                if (adBean != null && adBean?.dspType == 0) {
                    adBean?.getDetailAD()
                }
                // Example: dspType 0 and getDetailAD leaves dspADBean null, so dspType becomes 1
                // and the bind below tries the CSJ path.
                if (adBean?.dspADBean == null) {
                    adBean?.dspType = 1 // 更换到穿山甲渲染
                }
                bind(adBean)
            }
        }

        override fun onAdClose() {
            // The closed flag lives on the ad bean, so every later bind of it returns early at the
            // hide check.
            adBean?.dspADBean?.closed = true
            adView.visibility = View.GONE
            listener?.onAdClose()
        }

        fun bind(adBean: ADBean?) {
            this.adBean = adBean

            if (UserSessionUtil.isBindPhone() || this.adBean?.dspADBean?.closed == true) {
                adView.visibility = View.GONE
                return
            }
            adView.adBean = this.adBean
            this.adBean?.getDetailAD()
            if (this.adBean?.dspADBean != null) {
                adView.visibility = View.VISIBLE
                // Any dspType other than 1 takes the GDT path, and dspADBean is cast to the
                // matching bean type.
                if (this.adBean!!.dspType != 1) {
                    // The bean is recorded in the manager's list for this position before the view
                    // receives it.
                    val gdtBeans = GDTManager.getInstance().getBeansForPosition(position)
                    gdtBeans.add(this.adBean!!.dspADBean as GDTBean)
                    adView.setGDTBean(this.adBean!!.dspADBean as GDTBean)
                } else {
                    val csjBeans = CSJManager.getInstance().getAdList(position)
                    csjBeans.add(this.adBean!!.dspADBean as CSJBean)
                    adView.setCSJBean(this.adBean!!.dspADBean as CSJBean)
                }
            } else {
                adView.visibility = View.GONE
            }
        }

        /**
         * Mirror of the GDT handler: rebinds only on the CSJ path (dspType 1) and falls back to
         * dspType 0 when no ad is available.
         */
        override fun onCsjVisibilityChanged(isValid: Boolean) {
            if (isValid) {
                if (adBean != null && adBean?.dspType == 1) {
                    bind(adBean)
                }
            } else {
                if (adBean != null && adBean?.dspType == 1) {
                    adBean?.getDetailAD()
                }
                if (adBean?.dspADBean == null) {
                    adBean?.dspType = 0 // 更换到广点通渲染
                }
                bind(adBean)
            }
        }

    }

    override fun onBindViewHolder(
        holder: ViewHolder,
        item: ADBean
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_detail_dsp_item, parent, false)
        // Every holder gets the position given to the binder's constructor, not its adapter
        // position.
        return ViewHolder(itemView, listener, position)
    }

    interface AdListener {
        fun onAdClick()

        fun onAdClose()
    }

}
