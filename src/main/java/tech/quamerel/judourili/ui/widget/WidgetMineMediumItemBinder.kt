/*
 * Binds WidgetBean items into rows of a multi-type RecyclerView list, drawing each widget as a
 * preview scaled to full row width with the "md" shadow tag. The ViewHolder computes its scale
 * once when created, and bind then runs for each item placed in it, setting padding, name and lock
 * marker and re-registering the handlers. Taps and long presses forward the bound bean to the
 * optional callback as edit, delete or add requests.
 */
package tech.quamerel.judourili.ui.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.WidgetUtil

class WidgetMineMediumItemBinder(private val listener: WidgetOperationCallback?) : ItemViewBinder<WidgetBean, WidgetMineMediumItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: WidgetBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_widget_mine_large_item, parent, false), listener)
    }

    class ViewHolder(itemView: View, private val listener: WidgetOperationCallback?) : RecyclerView.ViewHolder(itemView) {
        private var bean: WidgetBean? = null
        private val container: ConstraintLayout = itemView.findViewById(R.id.cl_widget_mine_large_container)
        private val containerView: WidgetContainerView = itemView.findViewById(R.id.v_widget_mine_item_container)
        private val unlockIcon: ImageView = itemView.findViewById(R.id.iv_widget_mine_item_unlock)
        private val titleView: TextView = itemView.findViewById(R.id.tv_widget_mine_item_title)
        private val installView: TextView = itemView.findViewById(R.id.tv_widget_mine_item_install)
        /**
         * Row width is the screen width minus 40dp; at density 3 on a 1080px screen this gives
         * 960px.
         */
        private val width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)
        /**
         * Scales a 4-unit-wide widget, measured by WidgetUtil, to exactly that row width.
         */
        private val scale = width.toFloat() / WidgetUtil.toPixels(4)
        private val padding = SizeUtils.dp2px(10f)

        init {
            // Scale the widget preview to the available item width
            containerView.scale = scale
            containerView.addShadowView("md", ColorUtils.getColor(R.color.colorBackground))
        }

        fun bind(widgetBean: WidgetBean) {
            bean = widgetBean
            // The first row alone gets a 10dp top gap; every other bind clears it so reused
            // holders do not keep stale padding.
            container.setPadding(0, if (widgetBean.firstRow) padding else 0, 0, 0)
            containerView.widgetBean = bean
            titleView.text = widgetBean.name ?: ""
            // Null or any value besides "free" makes the lock icon visible.
            if (bean?.unlockMethod != "free") {
                unlockIcon.visibility = View.VISIBLE
            } else {
                unlockIcon.visibility = View.GONE
            }
            container onClick {
                // The bean field is read at click time, so a reused holder reports its current
                // item; a null listener ignores the tap.
                listener?.onEditWidget(bean)
            }
            installView onClick {
                listener?.onDeleteWidget(bean)
            }
            container.setOnLongClickListener {
                listener?.onAddWidget(bean)
                // True marks the long press as handled, keeping the edit click from firing on the
                // same gesture.
                return@setOnLongClickListener true
            }
        }
    }

}
