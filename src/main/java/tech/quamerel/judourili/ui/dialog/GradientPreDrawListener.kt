/*
 * Paints a one-time horizontal gradient across a TextView's text once its width has been measured.
 */
package tech.quamerel.judourili.ui.dialog

import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.ViewTreeObserver
import android.widget.TextView

internal class GradientPreDrawListener(private val buttonTitleTextView: TextView) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the shader is built only once, not before every frame.
        buttonTitleTextView.viewTreeObserver.removeOnPreDrawListener(this)
        val shader = LinearGradient(
            0f, 0f, buttonTitleTextView.measuredWidth.toFloat(), 0f,
            Color.parseColor("#FFFFFF"), Color.parseColor("#F5E2AD"), Shader.TileMode.CLAMP
        )
        buttonTitleTextView.paint.shader = shader
        buttonTitleTextView.invalidate()
        // Returning false skips this frame; invalidate redraws it with the shader.
        return false
    }
}
