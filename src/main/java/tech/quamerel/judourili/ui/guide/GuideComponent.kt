/*
 * Builds and immediately shows a one-off highlight guide over a target view, using the guideview
 * library, with every size, offset and tips image setting drawn from a GuideSpec. The constructor
 * reads the target's current width and height, configures a GuideBuilder, attaches a
 * DismissListener and a GuideViewProvider, then creates and shows the Guide in one pass.
 * GuideViewProvider inflates the tips overlay and asks the same spec for margins and image.
 * Dismissal happens through a tap on that overlay or through dismiss(), and in either case the
 * outer controller is used. The companion flags are process-wide, shared by every instance and
 * every caller.
 */
package tech.quamerel.judourili.ui.guide

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.binioter.guideview.GuideBuilder
import com.binioter.guideview.Component
import com.binioter.guideview.Guide
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.onClick

class GuideComponent(view: View, activity: Activity, component: GuideSpec) {
    companion object {
        /**
         * These companion flags live for the whole process and are shared by every GuideComponent
         * and caller. Only roundedCorners, shadowEnabled, arrowVisible, highlightEnabled and
         * guideCompleted are hidden behind accessor functions.
         */
        private var roundedCorners: Boolean = false
        private var shadowEnabled: Boolean = false
        var isTipsVisible: Boolean = false
        var isOverlayDismissed: Boolean = false
        var isBlockBackKey: Boolean = false
        var isHideOnScroll: Boolean = false
        var isTouchOutside: Boolean = false
        var isDismissOnTouch: Boolean = false
        private var arrowVisible: Boolean = false
        var isSkipGuide: Boolean = false
        private var highlightEnabled: Boolean = false
        private var guideCompleted: Boolean = false

        fun isRoundedCorners(): Boolean {
            return roundedCorners
        }

        fun isShadowEnabled(): Boolean {
            return shadowEnabled
        }

        fun isArrowVisible(): Boolean {
            return arrowVisible
        }

        fun isHighlightEnabled(): Boolean {
            return highlightEnabled
        }

        fun isGuideCompleted(): Boolean {
            return guideCompleted
        }

        fun setRoundedCorners(roundedCorners: Boolean) {
            GuideComponent.roundedCorners = roundedCorners
        }

        fun setShadowEnabled(shadowEnabled: Boolean) {
            GuideComponent.shadowEnabled = shadowEnabled
        }

        fun setArrowVisible(arrowVisible: Boolean) {
            GuideComponent.arrowVisible = arrowVisible
        }

        fun setHighlightEnabled(highlightEnabled: Boolean) {
            GuideComponent.highlightEnabled = highlightEnabled
        }

        fun setGuideCompleted(guideCompleted: Boolean) {
            GuideComponent.guideCompleted = guideCompleted
        }
    }

    /**
     * Holds the shown guide so that dismiss() and the overlay's click handler can close it. It
     * stays null only if construction fails before createGuide.
     */
    private var controller: Guide? = null

    init {
        val builder = GuideBuilder()
        // If the target has not been laid out yet, both values are 0, and every spec method called
        // below receives 0 for width and height.
        val width = view.width
        val height = view.height
        builder.setTargetView(view)
            .setAlpha(179)
            .setHighTargetCorner(component.getTargetCorner())
            .setHighTargetPaddingTop(component.getTargetOffsetX(width, height))
            .setHighTargetPaddingLeft(component.getTargetOffsetY(width, height))
            .setHighTargetPaddingRight(component.getTargetWidthPadding(width, height))
            .setHighTargetPaddingBottom(component.getTargetHeightPadding(width, height))
            .setOverlayTarget(false)
            .setAutoDismiss(false)
        builder.setOnVisibilityChangedListener(DismissListener(component))
        builder.addComponent(GuideViewProvider(view, component))
        controller = builder.createGuide()
        controller!!.show(activity)
    }

    fun dismiss() {
        // Safe-call makes this a no-op when no guide was created.
        controller?.dismiss()
    }

    /**
     * Supplies the highlight and tips image settings of a guide; every value defaults to 0.
     */
    open class GuideSpec {
        open fun getTargetCorner(): Int = 0
        open fun getTargetOffsetX(width: Int, height: Int): Int = 0
        open fun getTargetOffsetY(width: Int, height: Int): Int = 0
        open fun getTargetWidthPadding(width: Int, height: Int): Int = 0
        open fun getTargetHeightPadding(width: Int, height: Int): Int = 0
        open fun getTargetRadius(): Int = 0

        open fun getOverlayColor(): Int = 0
        open fun getOffsetX(width: Int, height: Int): Int = 0
        open fun getOffsetY(width: Int, height: Int): Int = 0

        open fun getImageResource(): Int = 0
        open fun getTipsWidth(): Int = 0
        open fun getTipsHeight(): Int = 0
        open fun getLeftMargin(width: Int, height: Int): Int = 0
        open fun getTopMargin(width: Int, height: Int): Int = 0
        open fun getRightMargin(width: Int, height: Int): Int = 0
        open fun getBottomMargin(width: Int, height: Int): Int = 0

        /**
         * Called from DismissListener.onDismiss, so subclasses can react once the guide goes away.
         */
        open fun onDismissed() {
        }

    }

    /**
     * Forwards the guide's dismissal to the spec. onShown intentionally does nothing.
     */
    class DismissListener(private val spec: GuideSpec): GuideBuilder.OnVisibilityChangedListener {
        override fun onShown() {
        }

        override fun onDismiss() {
            spec.onDismissed()
        }

    }

    /**
     * Declared inner so the overlay's click handler can reach the enclosing controller.
     */
    inner class GuideViewProvider(
        private val view: View,
        private val spec: GuideSpec
    ) : Component {
        override fun getAnchor(): Int {
            return spec.getOverlayColor()
        }

        override fun getXOffset(): Int {
            // Unlike the constructor, the offsets here read the target's size when the library
            // asks for them, not when the guide was built.
            return spec.getOffsetX(view.width, view.height)
        }

        override fun getYOffset(): Int {
            return spec.getOffsetY(view.width, view.height)
        }

        override fun getView(inflater: LayoutInflater?): View {
            // The overlay is inflated against the target itself when it is a ViewGroup, and
            // otherwise against its parent. The cast throws if that parent is missing or is not a
            // ViewGroup.
            val appendView = view as? ViewGroup ?: run {
                view.parent as ViewGroup
            }

            val guideView =
                inflater!!.inflate(R.layout.layout_guide_view, appendView, false) as ConstraintLayout
            val tipsImageView = guideView.findViewById<ImageView>(R.id.iv_guide_tips)
            val layoutParams = tipsImageView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.leftMargin = spec.getLeftMargin(view.width, view.height)
            layoutParams.rightMargin = spec.getRightMargin(view.width, view.height)
            layoutParams.topMargin = spec.getTopMargin(view.width, view.height)
            layoutParams.bottomMargin = spec.getBottomMargin(view.width, view.height)
            // A spec that leaves width or height at the default 0 gives the tips image
            // ConstraintLayout's match-constraint sizing on that axis.
            layoutParams.width = spec.getTipsWidth()
            layoutParams.height = spec.getTipsHeight()
            tipsImageView.layoutParams = layoutParams
            tipsImageView.setImageResource(spec.getImageResource())
            // A tap anywhere on the inflated overlay closes the guide through the outer
            // controller.
            guideView.onClick {
                controller?.dismiss()
            }
            return guideView
        }

        override fun getFitPosition(): Int {
            return spec.getTargetRadius()
        }
    }
}
