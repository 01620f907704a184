/*
 * Binds WidgetBean items into half-width cells of a multi-type RecyclerView list, two per row,
 * each with a scaled widget preview, its name and a lock marker. The ViewHolder sizes the preview
 * once from the column width and uses a white shadow background; bind then runs for every item
 * shown or reused. Tapping the cell asks to edit, tapping the install text asks to delete, and a
 * long press asks to add, each with the bound bean.
 */
package tech.quamerel.judourili.ui.widget

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.onClick
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.util.WidgetUtil

class WidgetMineSmallItemBinder(private val listener: WidgetOperationCallback?) : ItemViewBinder<WidgetBean, WidgetMineSmallItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: WidgetBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_widget_mine_small_item, parent, false), listener)
    }

    class ViewHolder(itemView: View, private val listener: WidgetOperationCallback?) : RecyclerView.ViewHolder(itemView) {
        private var bean: WidgetBean? = null
        private val container: ConstraintLayout = itemView.findViewById(R.id.cl_widget_mine_small_container)
        private val containerView: WidgetContainerView = itemView.findViewById(R.id.v_widget_mine_item_container)
        private val unlockIcon: ImageView = itemView.findViewById(R.id.iv_widget_mine_item_unlock)
        private val titleView: TextView = itemView.findViewById(R.id.tv_widget_mine_item_title)
        private val installView: TextView = itemView.findViewById(R.id.tv_widget_mine_item_install)
        private val width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(40f)
        /**
         * Two columns share the row with a 20dp gap between them; from 960px at density 3, (960 -
         * 60) / 2 = 450px, with integer division dropping any odd pixel.
         */
        private val columnWidth = (width - SizeUtils.dp2px(20f)) / 2
        /**
         * Fits a widget 2 units wide, as sized by WidgetUtil, into one column.
         */
        private val scale = columnWidth.toFloat() / WidgetUtil.toPixels(2)
        private val padding = SizeUtils.dp2px(10f)

        init {
            // Scale the widget preview to the available column width
            containerView.scale = scale
            containerView.addShadowView("sm", Color.WHITE)
        }

        fun bind(widgetBean: WidgetBean) {
            bean = widgetBean
            // Cells outside the first row get 0 top padding, since a recycled holder may keep its
            // earlier 10dp gap.
            container.setPadding(0, if (widgetBean.firstRow) padding else 0, 0, 0)
            containerView.widgetBean = bean
            titleView.text = widgetBean.name ?: ""
            // Anything but exactly "free", null included, shows the lock icon.
            if (bean?.unlockMethod != "free") {
                unlockIcon.visibility = View.VISIBLE
            } else {
                unlockIcon.visibility = View.GONE
            }
            container onClick {
                // The handlers read the bean field when fired, so they pass the currently bound
                // item; a null listener makes them do nothing.
                listener?.onEditWidget(bean)
            }
            installView onClick {
                listener?.onDeleteWidget(bean)
            }
            container.setOnLongClickListener {
                listener?.onAddWidget(bean)
                // Returning true consumes the long press, so the cell's edit click does not also
                // fire.
                return@setOnLongClickListener true
            }
        }
    }

}
