/*
 * Declares a callback that receives an x, y position and an integer state.
 */
package tech.quamerel.judourili.ui.screenshot

interface PositionListener {
    fun onPositionChange(x: Int, y: Int, state: Int)
}
