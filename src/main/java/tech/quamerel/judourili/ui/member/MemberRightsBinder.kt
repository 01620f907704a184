/*
 * Adapts MemberBean items to the member rights row. Click listeners are wired once, when a holder
 * is created, so binding an item changes nothing and the same listeners serve every later bind.
 */
package tech.quamerel.judourili.ui.member

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.MemberBean

/**
 * The rights row of the member centre. The n-th right in the layout opens popup n (0 remove ads,
 * 1 view history, 2 badge, 3 templates, 4 fonts, 5 widgets, 6 recommend).
 */
class MemberRightsBinder(private val listener: MemberAgreementListener?) :
    ItemViewBinder<MemberBean, MemberRightsBinder.ViewHolder>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_member_rights, parent, false)
        return ViewHolder(view, listener)
    }

    /**
     * Nothing here reads the item; the row's content comes from the inflated layout alone.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: MemberBean) {}

    class ViewHolder(itemView: View, listener: MemberAgreementListener?) : RecyclerView.ViewHolder(itemView) {
        init {
            val container: LinearLayout = itemView.findViewById(R.id.ll_member_rights_container)
            for (i in 0 until container.childCount) {
                // Each iteration captures its own i, so every child reports its own position; a
                // null listener makes taps do nothing. The index is the child's place in the
                // container, so reordering children in the layout changes which popup opens.
                container.getChildAt(i).setOnClickListener { listener?.showRightsPopup(i) }
            }
        }
    }
}
