/*
 * Binds an ad row in the find list. When UserSessionUtil reports no bound phone and the bean
 * carries a native ad's express view, that view is moved into the row's container and the card and
 * shadow are shown with padding; otherwise the row collapses. The binder only inflates the layout
 * and passes each FindBean to the holder's bind, which keeps the last bound item.
 */
package tech.quamerel.judourili.ui.main.find

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.UserSessionUtil

class FindADBinder : ItemViewBinder<FindBean, FindADBinder.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val shadowView: View
        private val contentCard: CardView
        private val expressContainer: FrameLayout
        private var item: FindBean? = null
        private val padding = SizeUtils.dp2px(20f)

        init {
            shadowView = itemView.findViewById(R.id.v_find_item_content_shadow)
            contentCard = itemView.findViewById(R.id.cv_find_item_content_container)
            expressContainer = itemView.findViewById(R.id.iv_listitem_express)
        }

        fun bind(item: FindBean?) {
            this.item = item
            if (!UserSessionUtil.isBindPhone() && null != this.item?.gmNativeAd?.expressView) {
                // A recycled holder may already host this exact express view as its first child,
                // and then bind stops here without re-adding it.
                if (expressContainer.childCount > 0) {
                    val view = expressContainer.getChildAt(0)
                    if (view == this.item?.gmNativeAd?.expressView) {
                        return
                    }
                }

                expressContainer.removeAllViews()
                val expressView = this.item?.gmNativeAd?.expressView
                (expressView?.parent as? ViewGroup)?.removeView(expressView)
                val adWidth = this.item!!.adWidth
                val adHeight = this.item!!.adHeight
                // The size comes from the bean's adWidth and adHeight as given, not from the
                // container's measurements.
                val params = FrameLayout.LayoutParams(adWidth, adHeight)
                expressContainer.addView(this.item?.gmNativeAd?.expressView, params)

                itemView.setPadding(padding, padding, padding, padding)
                contentCard.visibility = View.VISIBLE
                shadowView.visibility = View.VISIBLE
            } else {
                // Zero padding together with the GONE card lets the row take no visible space when
                // no ad is shown.
                itemView.setPadding(0, 0, 0, 0)
                shadowView.visibility = View.INVISIBLE
                contentCard.visibility = View.GONE
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_ad, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }
}
