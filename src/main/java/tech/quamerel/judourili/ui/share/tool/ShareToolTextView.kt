/*
 * A text fine-tuning panel made of four ShareToolTextItemView rows (font size, line spacing,
 * alignment and author/reference), all reporting back to this view. setConfigureBean must be
 * called before updateViews or any click, because every access dereferences the bean with !!. Each
 * row callback edits the bean in place and notifies dataListener only when a value actually
 * changed. It then calls viewListener.onViewChanged in every case.
 */
package tech.quamerel.judourili.ui.share.tool

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean

/*
    文字微调面板
 */
class ShareToolTextView: ConstraintLayout, ShareToolTextItemView.ShareToolTextItemListener {
    var dataListener: ShareToolDataListener? = null

    var viewListener: ShareToolViewListener? = null

    private lateinit var fontSizeView: ShareToolTextItemView
    private lateinit var lineSpaceView: ShareToolTextItemView
    private lateinit var alignmentView: ShareToolTextItemView
    private lateinit var elementView: ShareToolTextItemView

    private var configureBean: ShareConfigureBean? = null

    /**
     * The panel has only a Context constructor, so it is created in code. Each row's mode comes
     * from the attributes in the inflated layout.
     */
    constructor(context: Context) : super(context) {
        val view = View.inflate(context, R.layout.layout_share_tool_text_view, this)

        fontSizeView = view.findViewById(R.id.view_share_tool_text_font_size)
        lineSpaceView = view.findViewById(R.id.view_share_tool_text_line_space)
        alignmentView = view.findViewById(R.id.view_share_tool_text_alignment)
        elementView = view.findViewById(R.id.view_share_tool_text_element)

        fontSizeView.dataListener = this
        lineSpaceView.dataListener = this
        alignmentView.dataListener = this
        elementView.dataListener = this
    }

    fun setConfigureBean(configureBean: ShareConfigureBean) {
        this.configureBean = configureBean
    }

    /**
     * Pushes the bean's values into the rows without triggering callbacks, because the row setters
     * never call their listener.
     */
    fun updateViews() {
        if(templateType != configureBean?.templateType) {
            templateType = configureBean!!.templateType
            templateChanged = true
        }
        alignmentView.setAlignment(configureBean!!.contentAlignment)
        // Author/reference options only for source type 0 outside template types 2 and 8
        if(configureBean!!.shareSourceBean!!.sourceType != 0 || configureBean!!.templateType == 2 || configureBean!!.templateType == 8) {
            // The else branch sets the row visible again, so a later call can show it once more.
            elementView.visibility = View.GONE
        }
        else {
            elementView.visibility = View.VISIBLE
            elementView.setAuthorSelected(configureBean!!.showAuthor)
            elementView.setReferenceSelected(configureBean!!.showReference)
        }
    }

    /**
     * Steps by 1.0 within the bean's bounds. With fontSize 14 and fontMinSize 12, two decreases
     * give 13 and then 12, and a third leaves 12 and skips dataListener.
     */
    override fun onFontSizeChanged(decreased: Boolean) {
        if(decreased) {
            if(configureBean!!.fontSize > configureBean!!.fontMinSize){
                configureBean!!.fontSize = configureBean!!.fontSize - 1.0f
                dataListener?.onFontSizeChanged()
            }
        }
        else {
            if(configureBean!!.fontSize < configureBean!!.fontMaxSize) {
                configureBean!!.fontSize = configureBean!!.fontSize + 1.0f
                dataListener?.onFontSizeChanged()
            }
        }
        // Runs even when the bound blocked the change, so onViewChanged does not imply that the
        // bean changed.
        viewListener?.onViewChanged()
    }

    /**
     * Steps by 2 with the same bounds check. For example, lineSpace 10 with lineMaxSpace 12 rises
     * to 12, and the next increase is ignored.
     */
    override fun onLineSpaceChanged(decreased: Boolean) {
        if(decreased) {
            if(configureBean!!.lineSpace > configureBean!!.lineMinSpace) {
                configureBean!!.lineSpace = configureBean!!.lineSpace - 2
                dataListener?.onLineSpaceChanged()
            }
        }
        else {
            if(configureBean!!.lineSpace < configureBean!!.lineMaxSpace) {
                configureBean!!.lineSpace = configureBean!!.lineSpace + 2
                dataListener?.onLineSpaceChanged()
            }
        }
        viewListener?.onViewChanged()
    }

    /**
     * The alignment row has already highlighted the chosen button, so this stores the value and
     * notifies only on a real change.
     */
    override fun onAlignmentChanged(alignment: Int) {
        if(configureBean!!.contentAlignment != alignment) {
            configureBean!!.contentAlignment = alignment
            dataListener?.onAlignmentChanged()
        }
        viewListener?.onViewChanged()
    }

    /**
     * The author and reference handlers both raise onAttributionChanged, so the receiver must read
     * both showAuthor and showReference.
     */
    override fun onAuthorToggled(selected: Boolean) {
        if(configureBean!!.showAuthor != selected) {

            configureBean!!.showAuthor = selected
            dataListener?.onAttributionChanged()
        }
        viewListener?.onViewChanged()
    }

    override fun onReferenceToggled(selected: Boolean) {
        if(configureBean!!.showReference != selected) {

            configureBean!!.showReference = selected
            dataListener?.onAttributionChanged()
        }
        viewListener?.onViewChanged()
    }

    private var templateChanged = false

    private var templateType = -1

    fun onReset() {

    }
}
