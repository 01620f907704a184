/*
 * Binds an ad slot inside a comment list. Each CommentBean carries its own dspType, ad bean and
 * closed flag: dspType 1 shows a CSJ ad and any other value a GDT ad. The ViewHolder listens to
 * its ad view. When a source is reported as not visible, it reloads the ad; if the comment is
 * still empty, it switches dspType to the other source and binds again. Only the ad view's
 * visibility is toggled, and padding is never touched. The compact flag is fixed per binder and
 * applies the dark style to each holder's ad view when the holder is created.
 */
package tech.quamerel.judourili.ui.ad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.CSJBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.GDTBean
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.util.ad.csj.CSJManager
import tech.quamerel.judourili.util.ad.gdt.GDTManager

class CommentDSPItemBinder(
    private val closeListener: DspCloseListener?,
    private var adPosition: Int,
    private val compact: Boolean = false,
) :
    ItemViewBinder<CommentBean, CommentDSPItemBinder.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, item: CommentBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_comment_dsp_item, parent, false)
        return ViewHolder(view, closeListener, adPosition, compact)
    }

    class ViewHolder(
        itemView: View,
        private var closeListener: DspCloseListener?,
        private var adPosition: Int,
        private val compact: Boolean,
    ) : RecyclerView.ViewHolder(itemView),
        DspVisibilityListener, DspCloseListener {

        /**
         * Holds the comment from the latest bind, so the visibility callbacks can reload and
         * rebind that same item.
         */
        private var comment: CommentBean? = null

        override fun onGdtVisibilityChanged(visible: Boolean) {
            if (visible) {
                // A visible GDT report rebinds only when the comment is still on the GDT source.
                if (comment?.dspType == 0) {
                    bind(comment)
                }
            } else {
                // Retry loading, falling back to CSJ when nothing is available
                if (comment?.dspType == 0) {
                    comment?.getAD()
                }
                // Falls back only when the reload produced nothing. For example, an empty GDT
                // comment (0) becomes 1, and the next bind tries CSJ.
                if (comment?.dspADBean == null) {
                    comment?.dspType = 1
                }
                bind(comment)
            }
        }

        override fun onClose() {
            // Marking the bean closed makes every later bind of this comment take the early return
            // and stay hidden.
            comment?.dspADBean?.closed = true
            adView.visibility = View.GONE
            closeListener?.onClose()
        }

        fun bind(item: CommentBean?) {
            this.comment = item
            // A bound phone or an already closed ad hides the slot without attempting a load.
            if (UserSessionUtil.isBindPhone() || comment?.dspADBean?.closed == true) {
                adView.visibility = View.GONE
                return
            }
            // After this call a null dspADBean means there is no ad to show, and the else branch
            // hides the view.
            comment?.getAD()
            if (comment?.dspADBean != null) {
                adView.visibility = View.VISIBLE
                if (comment!!.dspType == 1) {
                    val ads =
                        CSJManager.getInstance().getAdList(adPosition)
                    // The shown CSJ bean is recorded in the manager's list for this adPosition
                    // before the view displays it.
                    ads.add((comment!!.dspADBean as CSJBean?)!!)
                    adView.setCSJBean(comment!!.dspADBean as CSJBean)
                } else {
                    val beans =
                        GDTManager.getInstance().getBeansForPosition(adPosition)
                    beans.add((comment!!.dspADBean as GDTBean?)!!)
                    adView.setGDTBean(comment!!.dspADBean as GDTBean)
                }
            } else {
                adView.visibility = View.GONE
            }
        }

        override fun onCsjVisibilityChanged(visible: Boolean) {
            if (visible) {
                if (comment?.dspType == 1) {
                    bind(comment)
                }
            } else {
                // Retry loading, falling back to GDT when nothing is available
                if (comment?.dspType == 1) {
                    comment?.getAD()
                }
                if (comment?.dspADBean == null) {
                    // This mirrors the GDT case: an empty CSJ comment (1) becomes 0, and the
                    // following bind tries GDT.
                    comment?.dspType = 0
                }
                bind(comment)
            }
        }

        private val adView: CommentDSPItemView

        init {
            adView = itemView.findViewById(R.id.cl_comment_dsp_ad_container)
            adView.clickListener = this
            adView.adListener = this
            // The style is applied once at creation, because compact does not change for the
            // holder's lifetime.
            if (compact) {
                adView.applyDarkStyle()
            }
        }
    }
}
