/*
 * Shows an icon, taken from an XML attribute, that can spin around its centre. startRotating and
 * stopRotating toggle a rotating flag, so repeated calls do nothing. The one RotateAnimation is
 * created lazily and reused across starts.
 */
package tech.quamerel.judourili.ui.detail

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import tech.quamerel.judourili.R

class DetailRoundView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0) {

    private val iconView: ImageView
    private var rotateAnimation: RotateAnimation? = null
    private var rotating = false

    init {
        val root = View.inflate(context, R.layout.layout_detail_round, this)
        iconView = root.findViewById(R.id.iv_detail_icon)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.DetailRoundView)
        val count = typedArray.indexCount
        for (i in 0 until count) {
            val attr = typedArray.getIndex(i)
            when (attr) {
                // first attribute of the DetailRoundView styleable: the icon drawable
                0 -> {
                    val drawable = typedArray.getDrawable(attr)
                    // The attribute's drawable must be a BitmapDrawable, since it is cast before
                    // its bitmap is set on iconView.
                    iconView.setImageBitmap((drawable as BitmapDrawable).bitmap)
                }
            }
        }
        typedArray.recycle()
    }

    /**
     * Creates the animation on the first call and caches it: a linear -180° to 180° turn about the
     * view's centre every 1200 ms, repeating without end.
     */
    private fun getRotateAnimation(): RotateAnimation {
        if (rotateAnimation == null) {
            rotateAnimation = RotateAnimation(
                -180f,
                180f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            rotateAnimation?.let {
                it.interpolator = LinearInterpolator()
                it.duration = 1200L
                it.repeatMode = Animation.RESTART
                it.fillAfter = true
                it.repeatCount = Animation.INFINITE
            }
        }
        return rotateAnimation!!
    }

    fun startRotating() {
        if (rotating) {
            return
        }
        rotating = true
        // Clearing first drops any other animation on iconView before the spin starts.
        iconView.clearAnimation()
        iconView.startAnimation(getRotateAnimation())
    }

    fun stopRotating() {
        if (!rotating) {
            return
        }
        rotating = false
        // Clearing the animation is what stops the spin. The cached animation is kept for the next
        // start.
        iconView.clearAnimation()
    }
}
