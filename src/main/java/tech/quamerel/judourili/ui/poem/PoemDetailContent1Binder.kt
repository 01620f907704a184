/*
 * Declares a ViewHolder type nested inside an otherwise empty binder class.
 */
package tech.quamerel.judourili.ui.poem

import androidx.recyclerview.widget.RecyclerView

class PoemDetailContent1Binder {
    class ViewHolder protected constructor() : RecyclerView.ViewHolder(null!!)
}
