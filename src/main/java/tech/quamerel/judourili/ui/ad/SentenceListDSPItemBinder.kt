/*
 * Binds a SentenceBean that carries a DSP ad into a feed row, choosing the CSJ or GDT provider and
 * hiding the row when there is no ad. Each ViewHolder registers itself with FeedDSPItemView as
 * both its close and visibility listener. Ad load results and the close button therefore lead back
 * into bind() on the same holder, which reads and updates the ad state stored on the sentence.
 */
package tech.quamerel.judourili.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

/**
 * 信息流中的 DSP 广告
 */
class SentenceListDSPItemBinder(private val closeListener: DspCloseListener?, private var positionType: Int) : me.drakeet.multitype.ItemViewBinder<SentenceBean, SentenceListDSPItemBinder.ViewHolder>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_feed_dsp_item, parent, false)
        return ViewHolder(itemView, closeListener, positionType)
    }

    override fun onBindViewHolder(holder: ViewHolder, data: SentenceBean) {
        holder.bind(data)
    }

    /**
     * The holder keeps the last bound sentence so the visibility callbacks can rebind it; row
     * bottom padding is 10dp only while an ad is shown.
     */
    class ViewHolder(itemView: View, private var closeListener: DspCloseListener?, private var positionType: Int) : RecyclerView.ViewHolder(itemView), DspVisibilityListener, DspCloseListener {
        private val adView: FeedDSPItemView
        private var sentence: SentenceBean? = null
        private val bottomPadding = SizeUtils.dp2px(10f)

        init {
            adView = itemView.findViewById(R.id.cl_feed_dsp_ad_container)
            adView.clickListener = this
            adView.adListener = this
        }

        /**
         * Marking the bean closed keeps later binds of the same sentence hidden.
         */
        override fun onClose() {
            sentence?.dspADBean?.closed = true
            itemView.setPadding(0, 0, 0, 0)
            adView.visibility = View.GONE
            closeListener?.onClose()
        }

        fun bind(sentence: SentenceBean?) {
            this.sentence = sentence
            // Rows stay hidden, without calling getAD(), when UserSessionUtil.isBindPhone() is
            // true or the user closed this ad.
            if (UserSessionUtil.isBindPhone() || this.sentence?.dspADBean?.closed == true) {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
                return
            }
            this.sentence?.getAD()
            if (this.sentence?.dspADBean == null) {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
            } else {
                itemView.setPadding(0, 0, 0, bottomPadding)
                adView.visibility = View.VISIBLE
                // dspType 1 is CSJ, anything else is GDT
                if (this.sentence!!.dspType != 1) {
                    // Each bind adds the bean to the manager's list for this positionType; the
                    // cast throws if dspADBean's class does not match dspType.
                    GDTManager.getInstance().getBeansForPosition(positionType).add(this.sentence!!.dspADBean as GDTBean)
                    adView.setGDTBean(this.sentence!!.dspADBean as GDTBean)
                } else {
                    CSJManager.getInstance().getAdList(positionType).add(this.sentence!!.dspADBean as CSJBean)
                    adView.setCSJBean(this.sentence!!.dspADBean as CSJBean)
                }
            }
        }

        /**
         * On success the row rebinds only if it is still on GDT (dspType 0). On failure with
         * dspType 0 and getAD() still giving null, dspType becomes 1, so the bind() below, which
         * calls getAD() again, runs for CSJ.
         */
        override fun onGdtVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (sentence?.dspType == 0) {
                    bind(sentence)
                }
            } else {
                if (sentence?.dspType == 0) {
                    sentence?.getAD()
                }
                if (sentence?.dspADBean == null) {
                    sentence?.dspType = 1
                }
                bind(sentence)
            }
        }

        /**
         * Mirrors onGdtVisibilityChanged for CSJ: a failed CSJ load that leaves no bean sets
         * dspType back to 0.
         */
        override fun onCsjVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (sentence?.dspType == 1) {
                    bind(sentence)
                }
            } else {
                if (sentence?.dspType == 1) {
                    sentence?.getAD()
                }
                if (sentence?.dspADBean == null) {
                    sentence?.dspType = 0
                }
                bind(sentence)
            }
        }

    }
}
