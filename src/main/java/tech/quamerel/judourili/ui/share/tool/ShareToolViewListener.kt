/*
 * Reports panel show and hide, font picks and edits. ShareToolTextView calls onViewChanged after
 * every row click.
 */
package tech.quamerel.judourili.ui.share.tool

import tech.quamerel.judourili.model.FontBean

/*
    分享工具面板中的View变化监听
 */
interface ShareToolViewListener {
    fun onFontSelected(fontBean: FontBean)

    fun onPanelShown()

    fun onPanelHidden()

    fun onViewChanged()
}
