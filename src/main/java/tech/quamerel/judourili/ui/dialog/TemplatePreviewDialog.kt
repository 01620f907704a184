/*
 * Shows a template's preview image in a dimmed card with a close icon and one or two action
 * buttons, and reports how the user left through a TemplatePreviewListener. onCreate sizes the
 * card from the preview image's proportions, picks the buttons and tip text from the template's
 * category, and wires every exit. Each exit reports one event (onClose, onMemberClick or
 * onAdClick) followed by onDismiss, and each click handler then calls dismiss(). A cancel, such as
 * the back key, reports onClose and onDismiss through the cancel listener. dismiss() is not
 * overridden, so closing the dialog from outside these paths sends no event.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.TemplateBean
import tech.quamerel.judourili.ui.share.ShareDialogButton

class TemplatePreviewDialog(context: Context, private val mTemplateBean: TemplateBean) : Dialog(context, R.style.Dialog) {

    interface TemplatePreviewListener {
        fun onClose() {}
        fun onDismiss() {}
        fun onMemberClick() {}
        fun onAdClick() {}
    }

    private var listener: TemplatePreviewListener? = null

    fun setListener(listener: TemplatePreviewListener): TemplatePreviewDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_template_preview_dialog)
        val container = findViewById<ConstraintLayout>(R.id.cl_template_preview_root)
        val content = findViewById<CardView>(R.id.cl_template_preview_content)
        val close = findViewById<ImageView>(R.id.iv_template_preview_close)
        val cover = findViewById<ImageView>(R.id.iv_template_preview_cover)
        val tips = findViewById<TextView>(R.id.tv_template_preview_tips)
        val member = findViewById<ShareDialogButton>(R.id.cl_template_preview_member)
        val ad = findViewById<ShareDialogButton>(R.id.cl_template_preview_ad)

        member.setButtonType(3)
        ad.setButtonType(4)

        // previewRes must be set, because the !! throws if it is null.
        cover.setImageResource(mTemplateBean.previewRes!!)

        // read the preview image size to vertically position the card
        val options = BitmapFactory.Options()
        BitmapFactory.decodeResource(context.resources, mTemplateBean.previewRes!!, options)
        // The image is scaled to the screen width less 80dp in total.
        val imageWidth = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(80F)
        // The image is scaled to imageWidth and keeps its aspect ratio, then a fixed offset is
        // added. For example, a 500x750 source at width 1000 gives 1500 plus SizeUtils.dp2px(64F).
        val contentHeight = (imageWidth.toFloat() / options.outWidth * options.outHeight) + SizeUtils.dp2px(64F)
        // Example, assuming dp2px(48F) is 144: a screen height of 2000 and a card height of 1600
        // leave 400. Half of that is 200, minus 144 gives 56, and halving gives a 28 px bottom
        // margin. A card taller than the space gives a negative margin.
        val contentBottomAreaHeight = (ScreenUtils.getAppScreenHeight() - contentHeight)
        val newBottomMargin = (contentBottomAreaHeight / 2F - SizeUtils.dp2px(48F)) / 2F
        // The cast requires the card's parent in the layout to be a LinearLayout; any other parent
        // type throws ClassCastException.
        var layoutParams = content.layoutParams as LinearLayout.LayoutParams
        layoutParams.bottomMargin = newBottomMargin.toInt()
        content.layoutParams = layoutParams

        // Only the exact category "member" hides the ad button and shows the member tip; any other
        // value shows the ad button with the ad tip.
        if (mTemplateBean.category == "member") {
            ad.visibility = View.GONE
            tips.setText(R.string.share_dialog_member_tips)
        } else {
            ad.visibility = View.VISIBLE
            tips.setText(R.string.share_dialog_ad_tips)
        }

        // A tap on the root view is handled exactly like a tap on the close icon.
        ViewClickHelper.setOnClick(container) {
            listener?.run {
                onClose()
                onDismiss()
            }
            dismiss()
        }
        ViewClickHelper.setOnClick(close) {
            listener?.run {
                onClose()
                onDismiss()
            }
            dismiss()
        }
        // The member and ad buttons report their own event instead of onClose, still followed by
        // onDismiss.
        ViewClickHelper.setOnClick(member) {
            listener?.run {
                onMemberClick()
                onDismiss()
            }
            dismiss()
        }
        ViewClickHelper.setOnClick(ad) {
            listener?.run {
                onAdClick()
                onDismiss()
            }
            dismiss()
        }

        // Zero decor padding lets the full-width layout reach the screen edges, and the backdrop
        // is dimmed more heavily, to 0.5.
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val windowParams = window?.attributes
        windowParams?.dimAmount = 0.5f
        window?.attributes = windowParams
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.BasePopDialogAnimation)

        // A cancel skips the click handlers, so this is where it reports onClose and onDismiss. No
        // dismiss() call is needed here because cancelling already closes the dialog.
        setOnCancelListener {
            listener?.run {
                onClose()
                onDismiss()
            }
        }
    }
}
