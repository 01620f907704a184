/*
 * Binds region records to rows of a region-picker list. The binder inflates each row and passes
 * the item to its holder. The holder shows the name, code and dialing number, marks the last-used
 * region, and forwards row taps to the optional listener.
 */
package tech.quamerel.judourili.ui.dialog

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tech.quamerel.judourili.util.ViewClickHelper
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.RegionBean
import tech.quamerel.judourili.util.SPUtil

class RegionChooseItemBinder(private val listener: OnRegionSelectedListener?) : ItemViewBinder<RegionBean, RegionChooseItemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: RegionBean) {
        holder.bindRegion(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_region_choose, parent, false), listener)
    }

    interface OnRegionSelectedListener {
        fun onRegionSelected(region: RegionBean?)
    }

    class ViewHolder(itemView: View, private val listener: OnRegionSelectedListener?) : RecyclerView.ViewHolder(itemView) {

        /**
         * The item is kept here so that the tap handler reports whichever item was bound last, not
         * the one the row held when it was created.
         */
        private var region: RegionBean? = null

        private val container: ConstraintLayout = itemView.findViewById(R.id.cl_region_item_container)
        private val nameView: TextView = itemView.findViewById(R.id.tv_region_name)
        private val codeView: TextView = itemView.findViewById(R.id.tv_region_code)
        private val selectedIcon: ImageView = itemView.findViewById(R.id.iv_region_selected)

        init {
            // Bold is applied once per holder, because the views are reused across bindings and
            // nothing resets it.
            nameView.setTypeface(null, Typeface.BOLD)
            codeView.setTypeface(null, Typeface.BOLD)
        }

        fun bindRegion(region: RegionBean?) {
            this.region = region
            val nameText = region?.name ?: ""
            val codeText = region?.code ?: ""
            // Missing fields become empty strings. A region named X with code Y shows as X（Y）, and
            // a null region shows only the full-width parentheses.
            nameView.text = String.format("%s（%s）", nameText, codeText)
            val regionCode = region?.number ?: ""
            codeView.text = String.format("+%s", regionCode)
            // The else branch matters because a recycled row may still show the icon from a
            // previous item.
            if (region?.code == SPUtil.getInstance().getLastUsedPhoneRegionCode()) {
                selectedIcon.visibility = View.VISIBLE
            } else {
                selectedIcon.visibility = View.GONE
            }
            // The handler is set again on every bind, and with a null listener a tap does nothing.
            ViewClickHelper.setOnClick(container) {
                listener?.onRegionSelected(this.region)
            }
        }
    }
}
