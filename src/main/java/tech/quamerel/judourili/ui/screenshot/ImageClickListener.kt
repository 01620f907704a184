/*
 * Declares the callback a screenshot page uses to report a click on its image.
 */
package tech.quamerel.judourili.ui.screenshot

interface ImageClickListener {
    fun onImageClick()
}
