/*
 * Draws one template cell: the cover icon, a border that switches between a selected shape and a
 * normal shape, and a lock overlay shown for the categories "member" and "unlock". setTemplateBean
 * copies the template's selected flag and category into fields, so a later call can tell whether
 * anything changed.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.TemplateBean

class ShareToolTemplateItemView(context: Context) : ConstraintLayout(context) {

    private var template: TemplateBean? = null
    private var selected: Boolean = false
    private var category: String = ""

    private val coverImage: ImageView
    private val borderView: View
    private val lockLayout: ConstraintLayout

    init {
        val view = inflate(context, R.layout.layout_share_tool_template_item_view, this)

        coverImage = view.findViewById(R.id.iv_share_template_cover)
        borderView = view.findViewById(R.id.view_share_template_border)
        lockLayout = view.findViewById(R.id.cl_share_template_lock)
    }

    fun setTemplateBean(template: TemplateBean) {
        // Redrawing is skipped only when it is the same template and its selected flag and
        // category still match the copies from the last bind. Toggling selected on the same bean,
        // for example from false to true, still redraws.
        if (this.template == template && selected == this.template?.selected && category == this.template?.category) {
            return
        }

        this.template = template
        selected = template.selected
        category = this.template?.category ?: ""
        coverImage.setImageResource(this.template?.iconRes ?: 0)
        if (selected) {
            borderView.setBackgroundResource(R.drawable.shape_share_template_selected)
        } else {
            borderView.setBackgroundResource(R.drawable.shape_share_template_normal)
        }
        if (category == "member" || category == "unlock") {
            lockLayout.visibility = VISIBLE
        } else {
            lockLayout.visibility = GONE
        }
    }
}
