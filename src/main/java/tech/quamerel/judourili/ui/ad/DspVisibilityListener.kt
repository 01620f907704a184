/*
 * Reports whether a GDT or CSJ ad can be shown, one method per network.
 */
package tech.quamerel.judourili.ui.ad

interface DspVisibilityListener {

    fun onGdtVisibilityChanged(visible: Boolean)

    fun onCsjVisibilityChanged(visible: Boolean)
}
