/*
 * Converts dp to whole pixels: 10 dp at density 2.75 is 27.5, and adding 0.5 before truncating
 * gives 28.
 */
package density

import android.content.res.Resources

object DensityBase {

    /**
     * Rounds to the nearest pixel at the screen density.
     */
    fun dpToPx(dp: Float): Int {
        return (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
    }
}
