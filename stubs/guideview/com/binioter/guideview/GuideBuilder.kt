// Stand-in for binioter GuideView (com.binioter:guideview, not served by any registry): collects the target view,
// mask settings and components of a guide overlay.
package com.binioter.guideview

import android.view.View

class GuideBuilder {

    interface OnVisibilityChangedListener {
        fun onShown()
        fun onDismiss()
    }

    internal var target: View? = null
    internal var alpha = 255
    internal var corner = 0
    internal var paddingLeft = 0
    internal var paddingTop = 0
    internal var paddingRight = 0
    internal var paddingBottom = 0
    internal var overlayTarget = false
    internal var autoDismiss = true
    internal var listener: OnVisibilityChangedListener? = null
    internal val components = ArrayList<Component>()

    fun setTargetView(view: View): GuideBuilder = apply { target = view }

    /** Mask opacity, 0..255. */
    fun setAlpha(alpha: Int): GuideBuilder = apply { this.alpha = alpha }

    /** Corner radius of the highlighted hole, px. */
    fun setHighTargetCorner(corner: Int): GuideBuilder = apply { this.corner = corner }

    fun setHighTargetPaddingLeft(padding: Int): GuideBuilder = apply { paddingLeft = padding }

    fun setHighTargetPaddingTop(padding: Int): GuideBuilder = apply { paddingTop = padding }

    fun setHighTargetPaddingRight(padding: Int): GuideBuilder = apply { paddingRight = padding }

    fun setHighTargetPaddingBottom(padding: Int): GuideBuilder = apply { paddingBottom = padding }

    /** true: the highlighted target is covered too, so touches on it do not reach it. */
    fun setOverlayTarget(overlay: Boolean): GuideBuilder = apply { overlayTarget = overlay }

    /** true: any tap on the mask dismisses the guide. */
    fun setAutoDismiss(auto: Boolean): GuideBuilder = apply { autoDismiss = auto }

    fun setOnVisibilityChangedListener(listener: OnVisibilityChangedListener): GuideBuilder =
        apply { this.listener = listener }

    fun addComponent(component: Component): GuideBuilder = apply { components.add(component) }

    fun createGuide(): Guide = Guide(this)
}
