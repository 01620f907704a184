/*
 * Single tab button that shows one of three bitmaps read from styled attributes, unselected,
 * selected or ad, together with a red dot and an endless spin animation. The selected and homeIsAd
 * flags decide which bitmap updateIcon draws, and select, deselect and setHomeCurrentIsAD change
 * those flags and then redraw. The spinning flag keeps startSpin and stopSpin idempotent, and
 * every selection change or ad change stops the spin.
 */
package tech.quamerel.judourili.ui.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

/**
 * Custom View for the buttons on TabBar
 */
class TabBarItem(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs) {

    /* Getters */
    var iconImageView: ImageView

    /* Private Variables*/
    private var selected: Boolean
    /**
     * Null when the attribute is absent; updateIcon then leaves the current image in place.
     */
    private var unselectedIcon: Bitmap? = null
    private var spinAnimation: RotateAnimation? = null
    private var selectedIcon: Bitmap? = null
    private var adIcon: Bitmap? = null
    private var homeIsAd = false

    private lateinit var redPointView: View
    private var redPointShown = false
    private var spinning = false

    init {

        // Inflate layout
        val itemView = inflate(context, R.layout.layout_main_tab_item, this)
        iconImageView = itemView.findViewById(R.id.iv_main_tab_item)
        redPointView = itemView.findViewById(R.id.view_main_tab_item_point)
        selected = false

        // Read attributes
        initAttributes(context, attrs)
    }

    /**
     * Created once and cached: a full turn from -180 to 180 degrees around the view centre every
     * 1200 ms, repeating forever because a repeat count of -1 means infinite.
     */
    private fun getSpinAnimation(): RotateAnimation {
        if (spinAnimation != null) {
            return spinAnimation!!
        }
        val rotateAnimation = RotateAnimation(
            -180.0f,
            180.0f, Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.also {
            it.interpolator = LinearInterpolator()
            it.duration = 1200
            it.repeatMode = Animation.RESTART
            it.fillAfter = true
            it.repeatCount = -1
        }
        spinAnimation = rotateAnimation
        return rotateAnimation
    }

    /**
     * Selected with ad shows adIcon, selected without ad shows selectedIcon, otherwise
     * unselectedIcon; a null bitmap keeps whatever image was there.
     */
    private fun updateIcon() {
        if (selected) {
            if (homeIsAd) {
                adIcon?.let {
                    iconImageView.setImageBitmap(it)
                }
            } else {
                selectedIcon?.let {
                    iconImageView.setImageBitmap(it)
                }
            }
        } else {
            unselectedIcon?.let {
                iconImageView.setImageBitmap(it)
            }
        }
    }

    private fun initAttributes(context: Context, attrs: AttributeSet) {

        // Load attributes
        readAttributes(context, attrs)

        // Attributes read complete.
        updateIcon()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.TabBarItem)
        // indexCount covers only the attributes actually set, so absent ones keep their defaults.
        for (i in 0 until ta.indexCount) {
            // Attribute indices within R.styleable.TabBarItem
            when (val attr = ta.getIndex(i)) {
                0 -> {
                    // The drawable has to be a BitmapDrawable, or the cast throws.
                    unselectedIcon = (ta.getDrawable(attr) as BitmapDrawable).bitmap
                }
                2 -> {
                    selectedIcon = (ta.getDrawable(attr) as BitmapDrawable).bitmap
                }
                3 -> {
                    adIcon = (ta.getDrawable(attr) as BitmapDrawable).bitmap
                }
                1 -> {
                    selected = ta.getBoolean(attr, false)
                }
            }
        }
        // The typed array goes back to the pool once reading is done.
        ta.recycle()
    }

    /**
     * A change in ad state stops any spin, but the icon is redrawn on every call.
     */
    fun setHomeCurrentIsAD(currentIsAd: Boolean) {
        if (homeIsAd != currentIsAd) {
            this.homeIsAd = currentIsAd
            stopSpin()
        }
        updateIcon()
    }

    /**
     * The view is touched only when the requested state differs.
     */
    fun setShowRedPoint(enable: Boolean) {
        if (redPointShown != enable) {
            redPointShown = enable
            redPointView.visibility = if (enable) View.VISIBLE else View.GONE
        }
    }

    fun select() {
        selected = true
        updateIcon()
        stopSpin()
    }

    fun deselect() {
        selected = false
        updateIcon()
        stopSpin()
    }

    /**
     * clearAnimation drops any earlier animation before the cached spin starts.
     */
    fun startSpin() {
        if (spinning) {
            return
        }
        spinning = true
        iconImageView.clearAnimation()
        iconImageView.startAnimation(getSpinAnimation())
    }

    fun stopSpin() {
        if (!spinning) {
            return
        }
        spinning = false
        iconImageView.clearAnimation()
    }
}
