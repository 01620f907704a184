/*
 * Standalone empty-state view that inflates the placeholder layout and fills its icon, message and
 * optional action button from an EmptyBean. Tapping the button calls reload on whatever Reloadable
 * clickListener holds at that moment.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.EmptyBean

class EmptyView : ConstraintLayout {
    private val iconView : ImageView
    private val titleView : TextView
    private val buttonView : TextView

    private var emptyBean : EmptyBean? = null
    /**
     * Read at click time, so it may be set or replaced after inflation; while null, a tap does
     * nothing.
     */
    var clickListener : Reloadable? = null

    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    init {
        View.inflate(context, R.layout.layout_empty_item, this)
        iconView = findViewById(R.id.iv_empty_icon)
        titleView = findViewById(R.id.tv_empty_title)
        buttonView = findViewById(R.id.tv_empty_button)

        buttonView.setOnClickListener {
            this.clickListener?.reload()
        }
    }

    fun setEmptyBean(emptyBean: EmptyBean) {
        this.emptyBean = emptyBean

        // A null image passes resource 0 instead of leaving the previous icon in place.
        emptyBean.image?.let {
            iconView.setImageResource(it)
        } ?: iconView.setImageResource(0)

        // A null tip shows as empty text rather than the literal "null".
        titleView.text = emptyBean.tipString ?: ""
        // The button shows only for a non-null, non-empty label; null and "" both hide it with
        // GONE, so it takes no space.
        emptyBean.buttonString?.let {
            if (it.isNotEmpty()) {
                buttonView.visibility = VISIBLE
                buttonView.text = it
            } else {
                buttonView.visibility = GONE
            }
        } ?: buttonView.run {
            visibility = GONE
        }
    }
}
