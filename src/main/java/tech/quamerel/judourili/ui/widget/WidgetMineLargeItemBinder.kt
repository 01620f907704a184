/*
 * Binds WidgetBean items into full-width rows of a multi-type RecyclerView list, each showing a
 * scaled widget preview, its name and a lock marker. onCreateViewHolder passes the optional
 * callback to each ViewHolder, which sets the preview scale once; onBindViewHolder then calls bind
 * for every item shown or reused. Tapping the row asks to edit the widget, tapping the install
 * text asks to delete it, and a long press asks to add it.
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

class WidgetMineLargeItemBinder(private val listener: WidgetOperationCallback?) : ItemViewBinder<WidgetBean, WidgetMineLargeItemBinder.ViewHolder>() {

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
         * Screen width less 40dp of margin; for a 1080px screen at density 3 that is 1080 - 120 =
         * 960px.
         */
        private val width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)
        /**
         * Ratio that fits a widget 4 units wide, as sized by WidgetUtil, into the row width.
         */
        private val scale = width.toFloat() / WidgetUtil.toPixels(4)
        private val padding = SizeUtils.dp2px(10f)

        init {
            // Scale the widget preview to the available item width
            containerView.scale = scale
            containerView.addShadowView("lg", ColorUtils.getColor(R.color.colorBackground))
        }

        fun bind(widgetBean: WidgetBean) {
            bean = widgetBean
            // Rows other than the first get 0 top padding, because a recycled holder may still
            // carry its previous item's 10dp gap.
            container.setPadding(0, if (widgetBean.firstRow) padding else 0, 0, 0)
            containerView.widgetBean = bean
            titleView.text = widgetBean.name ?: ""
            // Any unlockMethod other than exactly "free", null included, shows the lock icon.
            if (bean?.unlockMethod != "free") {
                unlockIcon.visibility = View.VISIBLE
            } else {
                unlockIcon.visibility = View.GONE
            }
            container onClick {
                // The handlers read the bean field when fired, so they report the item bound at
                // that moment; with a null listener they do nothing.
                listener?.onEditWidget(bean)
            }
            installView onClick {
                listener?.onDeleteWidget(bean)
            }
            container.setOnLongClickListener {
                listener?.onAddWidget(bean)
                // Returning true consumes the long press, so the row's edit click does not also
                // fire.
                return@setOnLongClickListener true
            }
        }
    }

}
