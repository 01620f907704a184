/*
 * Compound view that inflates a ring and a percent label into itself and keeps the ring rotating
 * endlessly. Spinning starts as soon as the view is constructed; stopSpinning clears the animation
 * and startSpinning runs the one shared animation again from zero degrees. The percent text is set
 * separately and does not affect the spin.
 */
package tech.quamerel.judourili.ui.other

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R

class CircleProgressView : ConstraintLayout {
    private val circleView: CircleView
    private val percentText: TextView
    private val spinAnimation: RotateAnimation


    constructor(context: Context, attrs: AttributeSet): super(context, attrs, 0)

    init {
        View.inflate(context, R.layout.layout_circle_progress_view, this)
        circleView = findViewById(R.id.view_circle_bg)
        percentText = findViewById(R.id.tv_circle_percent)
        // Pivot at half the ring's own width and height, so it turns in place around its centre;
        // one full turn takes 1000 ms at constant speed and repeats forever.
        spinAnimation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        spinAnimation.interpolator = LinearInterpolator()
        spinAnimation.duration = 1000
        spinAnimation.repeatMode = Animation.RESTART
        spinAnimation.fillAfter = true
        spinAnimation.repeatCount = Animation.INFINITE
        startSpinning()
    }

    fun startSpinning() {
        // Clearing first makes a repeated call restart the rotation from 0 degrees.
        circleView.clearAnimation()
        circleView.startAnimation(spinAnimation)
    }

    fun stopSpinning() {
        circleView.clearAnimation()
    }

    fun setPercent(percent: Int) {
        // For 42 this gives "42%", where %% is the literal percent sign.
        val percentString = String.format("%d%%", percent)
        percentText.text = percentString
    }
}
