/*
 * Callback for a dismissed feed ad, passed from the item holder to its owner.
 */
package tech.quamerel.judourili.ui.ad

interface DspCloseListener {

    fun onClose()
}
