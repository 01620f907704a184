/*
 * Binds a WidgetCateBean row in a multitype list. Each row shows the category name, a lock icon,
 * and up to three cover tiles for the small, medium and large widgets. Each tile is shown only
 * when the category has a widget of that size. The binder hands its ItemClickListener to every
 * ViewHolder it creates. Each holder sets up its three tile click handlers once, then reads
 * whichever category was bound to it last. Covers load through Glide only while NetworkUtils2
 * reports the network as available; otherwise the tile shows the placeholder drawable.
 */
package tech.quamerel.judourili.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetCateBean
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.util.ViewClickHelper

/**
 * 小部件推荐项ViewBinder
 */
class WidgetRecommendItemBinder(
    private val listener: ItemClickListener?
) : ItemViewBinder<WidgetCateBean, WidgetRecommendItemBinder.ViewHolder>() {

    /**
     * Holds the row's views, looked up once when the holder is created, so bind only has to update
     * their contents when the holder is reused.
     */
    class ViewHolder(itemView: View, private val listener: ItemClickListener?) :
        RecyclerView.ViewHolder(itemView) {
        private val svContainer: HorizontalScrollView =
            itemView.findViewById(R.id.sv_widget_recommend_container)
        private val tvName: TextView = itemView.findViewById(R.id.tv_widget_recommend_name)
        private val clSmall: ConstraintLayout =
            itemView.findViewById(R.id.cl_widget_recommend_small_container)
        private val clMedium: ConstraintLayout =
            itemView.findViewById(R.id.cl_widget_recommend_medium_container)
        private val clLarge: ConstraintLayout =
            itemView.findViewById(R.id.cl_widget_recommend_large_container)
        private val ivUnlock: ImageView = itemView.findViewById(R.id.iv_widget_recommend_unlock)
        private val ivSmall: ImageView = itemView.findViewById(R.id.iv_widget_recommend_small_cover)
        private val ivMedium: ImageView = itemView.findViewById(R.id.iv_widget_recommend_medium_cover)
        private val ivLarge: ImageView = itemView.findViewById(R.id.iv_widget_recommend_large_cover)

        /**
         * Set on each bind and read lazily by the click handlers, so a reused holder reports the
         * category it currently shows. Before the first bind it is null, and a click passes null
         * to the listener.
         */
        private var currentItem: WidgetCateBean? = null

        /**
         * The handlers are set up once per holder rather than per bind; each one passes the widget
         * of its own size, which may be null.
         */
        init {
            ViewClickHelper.setOnClick(clSmall) {
                listener?.onWidgetClick(currentItem?.smallWidget)
            }
            ViewClickHelper.setOnClick(clMedium) {
                listener?.onWidgetClick(currentItem?.mediumWidget)
            }
            ViewClickHelper.setOnClick(clLarge) {
                listener?.onWidgetClick(currentItem?.largeWidget)
            }
        }

        fun bind(cateBean: WidgetCateBean) {
            this.currentItem = cateBean
            // A reused holder may still be scrolled sideways from its previous row; resetting to
            // 0,0 makes every row start at its first tile.
            svContainer.scrollTo(0, 0)

            tvName.text = currentItem?.name ?: ""

            // Any value other than exactly "free", including a null unlockMethod or a null
            // category name path, shows the lock icon.
            if (currentItem?.unlockMethod != "free") {
                ivUnlock.visibility = View.VISIBLE
            } else {
                ivUnlock.visibility = View.GONE
            }

            // A missing size collapses its tile with GONE, so the remaining tiles close up in the
            // scroll row instead of leaving a gap.
            if (currentItem?.smallWidget != null) {
                clSmall.visibility = View.VISIBLE
                // Offline, no load is started, and the image view is reset to the placeholder.
                if (NetworkUtils2.isAvailable(itemView.context)) {
                    // Loading into the ImageView replaces any earlier Glide request on that view,
                    // so a cover from the previous row is not left to finish here.
                    GlideApp.with(ivSmall).asBitmap()
                        .load(currentItem!!.smallWidget!!.coverUrl)
                        .placeholder(R.drawable.img_placeholder)
                        .into(ivSmall)
                } else {
                    // Clearing cancels any load still pending from an earlier bind before the
                    // placeholder is set, so an old cover cannot arrive later over it.
                    GlideApp.with(ivSmall).clear(ivSmall)
                    ivSmall.setImageResource(R.drawable.img_placeholder)
                }
            } else {
                clSmall.visibility = View.GONE
            }

            if (currentItem?.mediumWidget != null) {
                clMedium.visibility = View.VISIBLE
                // Network availability is checked again for each tile rather than once per bind.
                if (NetworkUtils2.isAvailable(itemView.context)) {
                    GlideApp.with(ivMedium).asBitmap()
                        .load(currentItem!!.mediumWidget!!.coverUrl)
                        .placeholder(R.drawable.img_placeholder)
                        .into(ivMedium)
                } else {
                    GlideApp.with(ivMedium).clear(ivMedium)
                    ivMedium.setImageResource(R.drawable.img_placeholder)
                }
            } else {
                clMedium.visibility = View.GONE
            }

            if (currentItem?.largeWidget != null) {
                clLarge.visibility = View.VISIBLE
                if (NetworkUtils2.isAvailable(itemView.context)) {
                    GlideApp.with(ivLarge).asBitmap()
                        .load(currentItem!!.largeWidget!!.coverUrl)
                        .placeholder(R.drawable.img_placeholder)
                        .into(ivLarge)
                } else {
                    GlideApp.with(ivLarge).clear(ivLarge)
                    ivLarge.setImageResource(R.drawable.img_placeholder)
                }
            } else {
                clLarge.visibility = View.GONE
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, item: WidgetCateBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        // The view is inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        val itemView = inflater.inflate(R.layout.layout_widget_recommend_item, parent, false)
        return ViewHolder(itemView, listener)
    }

    /**
     * Implemented by the screen that hosts the list; onWidgetClick can receive null, as described
     * for currentItem.
     */
    interface ItemClickListener {
        fun onWidgetClick(widget: WidgetBean?)
    }
}
