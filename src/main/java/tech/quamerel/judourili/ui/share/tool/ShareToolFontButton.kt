/*
 * Draws the action button of a font cell in one of seven states chosen by setButtonType. Each
 * state sets which of the background, icon, title and check mark are visible, along with the
 * title's text and color. setPrice and setProgress only store inputs: the price is read when the
 * LOCKED_PAY state is entered, and the progress is written to the title at once only while in
 * DOWNLOADING. setButtonType does nothing when the type is unchanged, so a new price set while
 * already in LOCKED_PAY is not shown until the type changes and comes back.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.share.ShadowShapeDrawable
import tech.quamerel.judourili.util.UserSessionUtil

class ShareToolFontButton(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0)  {

    private lateinit var background: View

    private lateinit var iconView: ImageView

    private lateinit var titleView: TextView

    private lateinit var selectedIcon: ImageView

    /**
     * Starts at LOCKED_AD, so a first setButtonType(LOCKED_AD) is a no-op and the views keep their
     * look from the inflated layout.
     */
    private var buttonType = Type.LOCKED_AD
    private var progress: Int = 0
    private var price: String? = null
    init {
        val view = View.inflate(context, R.layout.layout_share_font_button, this)
        background = view.findViewById(R.id.view_share_font_button_bg)
        iconView = view.findViewById(R.id.iv_share_tool_font_button_icon)
        titleView = view.findViewById(R.id.tv_share_tool_font_button_title)
        selectedIcon = view.findViewById(R.id.iv_share_tool_button_selected)
        // The rounded, shadowed background is built once here; the states only toggle its
        // visibility, and USING is the only one that hides it.
        val drawable = ShadowShapeDrawable.Builder()
            .setShape(1)
            .setShadowColor(Color.parseColor("#260C121F"))
            .setCornerRadius(SizeUtils.dp2px(12f).toFloat())
            .setShadowRadius(SizeUtils.dp2px(4f).toFloat())
            .setShadowDx(SizeUtils.dp2px(0f).toFloat())
            .setShadowDy(SizeUtils.dp2px(1f).toFloat())
            .build()
        background.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        ViewCompat.setBackground(background, drawable)

    }

    fun setButtonType(type: Int) {
        // Unknown type values are still stored but match no branch, which leaves the views as they
        // were.
        if (buttonType != type) {
            buttonType = type

            when (buttonType) {
                Type.LOCKED_AD -> {
                    background.visibility = View.VISIBLE
                    titleView.visibility = View.VISIBLE
                    iconView.visibility = View.VISIBLE
                    selectedIcon.visibility = View.GONE
                    iconView.setImageResource(R.drawable.ic_share_tool_cell_unlock_ad)
                    titleView.setTextColor(Color.parseColor("#666666"))
                    titleView.setText(R.string.share_tool_font_free_to_download)
                }

                Type.LOCKED_PAY -> {
                    background.visibility = View.VISIBLE
                    titleView.visibility = View.VISIBLE
                    iconView.visibility = View.GONE
                    selectedIcon.visibility = View.GONE
                    titleView.setTextColor(Color.parseColor("#666666"))
                    // For example, price "6" gives "6" followed by the currency string; a null
                    // price leaves only the currency string.
                    titleView.text = String.format("%s%s", price ?: "", StringUtils.getString(R.string.share_tool_font_rmb))
                }

                Type.LOCKED_MEMBER -> {
                    // Bound and unbound users see the same member icon; only the title string
                    // differs.
                    if (UserSessionUtil.isBindPhone()) {
                        background.visibility = View.VISIBLE
                        titleView.visibility = View.VISIBLE
                        iconView.visibility = View.VISIBLE
                        selectedIcon.visibility = View.GONE
                        iconView.setImageResource(R.drawable.ic_share_tool_cell_unlock_member)
                        titleView.setTextColor(Color.parseColor("#666666"))
                        titleView.setText(R.string.share_tool_font_member_download)
                    } else {
                        background.visibility = View.VISIBLE
                        titleView.visibility = View.VISIBLE
                        iconView.visibility = View.VISIBLE
                        selectedIcon.visibility = View.GONE
                        iconView.setImageResource(R.drawable.ic_share_tool_cell_unlock_member)
                        titleView.setTextColor(Color.parseColor("#666666"))
                        titleView.setText(R.string.share_tool_font_member)
                    }
                }

                Type.OPEN_AND_NO_DOWNLOAD -> {
                    background.visibility = View.VISIBLE
                    titleView.visibility = View.VISIBLE
                    iconView.visibility = View.GONE
                    selectedIcon.visibility = View.GONE
                    titleView.setTextColor(Color.parseColor("#666666"))
                    titleView.setText(R.string.share_tool_font_download)
                }

                Type.OPEN_AND_DOWNLOADED -> {
                    background.visibility = View.VISIBLE
                    titleView.visibility = View.VISIBLE
                    iconView.visibility = View.GONE
                    selectedIcon.visibility = View.GONE
                    titleView.setTextColor(Color.parseColor("#B2B2B2"))
                    titleView.setText(R.string.share_tool_font_downloaded)
                }

                Type.DOWNLOADING -> {
                    background.visibility = View.VISIBLE
                    titleView.visibility = View.VISIBLE
                    iconView.visibility = View.GONE
                    selectedIcon.visibility = View.GONE
                    // Shows the progress stored by setProgress, so 42 becomes "42%"; %% is the
                    // escaped percent sign.
                    titleView.text = String.format("%d%%", progress)
                    titleView.setTextColor(Color.parseColor("#666666"))
                }

                Type.USING -> {
                    // The selected check mark replaces the whole button.
                    background.visibility = View.GONE
                    titleView.visibility = View.GONE
                    iconView.visibility = View.GONE
                    selectedIcon.visibility = View.VISIBLE
                }
            }

        }
    }

    /**
     * Only stored; it takes effect the next time setButtonType switches into LOCKED_PAY.
     */
    fun setPrice(price: String) {
        this.price = price
    }

    fun setProgress(progress: Int) {
        // Progress is stored in every state, so switching to DOWNLOADING later starts from the
        // latest value.
        if (this.progress != progress) {
            this.progress = progress
            if (buttonType == Type.DOWNLOADING) {
                titleView.text = String.format("%d%%", progress)
            }
        }
    }

    /**
     * Type codes are plain Ints, not in declaration order; callers pass these constants to
     * setButtonType.
     */
    companion object Type {
        const val LOCKED_AD = 2
        const val LOCKED_PAY = 4
        const val LOCKED_MEMBER = 3
        const val OPEN_AND_NO_DOWNLOAD = 0
        const val OPEN_AND_DOWNLOADED = 1
        const val DOWNLOADING = 5
        const val USING = 6
    }
}
