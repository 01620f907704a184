/*
 * Binds diary list entries that carry a feed ad from one of two providers, GDT or CSJ, into a
 * RecyclerView row. Each ViewHolder gets the close listener and feed position, and registers
 * itself as the ad view's click and ad listener. bindData collapses the row when the user has a
 * bound phone or the ad was closed. Otherwise it asks the bean for an ad and passes it to the
 * matching provider manager and view. When the current provider's ad becomes invisible, the holder
 * requests a fresh ad, may switch the bean to the other provider, and rebinds.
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
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class DiaryListDSPItemBinder constructor(
    private val closeListener: DspCloseListener?,
    private val feedPosition: Int
) :
    ItemViewBinder<DiaryBean, DiaryListDSPItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: DiaryBean) {
        holder.bindData(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val root = inflater.inflate(R.layout.layout_feed_dsp_item, parent, false)
        return ViewHolder(root, closeListener, feedPosition)
    }

    class ViewHolder(
        itemView: View, private var closeListener: DspCloseListener?,
        private var feedPosition: Int
    ) : RecyclerView.ViewHolder(itemView),
        DspVisibilityListener, DspCloseListener {

        private var diaryBean: DiaryBean? = null
        private val adView: FeedDSPItemView =
            itemView.findViewById(R.id.cl_feed_dsp_ad_container)

        /**
         * Bottom gap in pixels, applied only while an ad is shown; every hidden path resets the
         * padding to zero.
         */
        private val bottomPadding = SizeUtils.dp2px(10.0f)

        init {
            adView.clickListener = this
            adView.adListener = this
        }

        /**
         * Marking the bean closed makes later binds of this bean skip the ad instead of showing it
         * again.
         */
        override fun onClose() {
            diaryBean?.dspADBean?.closed = true
            itemView.setPadding(0, 0, 0, 0)
            adView.visibility = View.GONE
            closeListener?.onClose()
        }

        fun bindData(item: DiaryBean?) {
            this.diaryBean = item
            // The hidden case is checked before any ad request, so no ad is fetched for these
            // rows.
            if (UserSessionUtil.isBindPhone() || diaryBean?.dspADBean?.closed == true) {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
                return
            }
            diaryBean?.getAD()
            if (diaryBean?.dspADBean != null) {
                itemView.setPadding(0, 0, 0, bottomPadding)
                adView.visibility = View.VISIBLE
                // Any dspType other than 1 is treated as GDT, so type 0 and unknown values both
                // take this branch. The casts throw if dspADBean is not the matching class. Each
                // bind that shows an ad adds the bean to the manager's list for feedPosition
                // again.
                if (diaryBean!!.dspType != 1) {
                    GDTManager.getInstance().getBeansForPosition(feedPosition)
                        .add(diaryBean!!.dspADBean as GDTBean)
                    adView.setGDTBean(diaryBean!!.dspADBean as GDTBean)
                } else {
                    CSJManager.getInstance().getAdList(feedPosition)
                        .add(diaryBean!!.dspADBean as CSJBean)
                    adView.setCSJBean(diaryBean!!.dspADBean as CSJBean)
                }
            } else {
                itemView.setPadding(0, 0, 0, 0)
                adView.visibility = View.GONE
            }
        }

        /**
         * Example: when a GDT bean (type 0) goes hidden, getAD is called; if dspADBean is still
         * null, the type becomes 1 and the rebind tries CSJ.
         */
        override fun onGdtVisibilityChanged(isVisible: Boolean) {
            if (isVisible) {
                if (diaryBean?.dspType == 0) bindData(diaryBean)
            } else {
                if (diaryBean?.dspType == 0) diaryBean?.getAD()
                // no GDT ad available, fall back to CSJ
                if (diaryBean?.dspADBean == null) diaryBean?.dspType = 1
                bindData(diaryBean)
            }
        }

        /**
         * Mirrors the GDT handler with the provider types swapped, so a row with no CSJ ad falls
         * back to GDT.
         */
        override fun onCsjVisibilityChanged(isVisible: Boolean) {
            if (isVisible) {
                if (diaryBean?.dspType == 1) bindData(diaryBean)
            } else {
                if (diaryBean?.dspType == 1) diaryBean?.getAD()
                // no CSJ ad available, fall back to GDT
                if (diaryBean?.dspADBean == null) diaryBean?.dspType = 0
                bindData(diaryBean)
            }
        }
    }
}
