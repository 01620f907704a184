/*
 * Callback contract through which the widget configuration views report each edit (template,
 * theme, alpha, sizes, color, author, text, style, font) and each navigation action to one
 * handler.
 */
package tech.quamerel.judourili.ui.widget.config

interface WidgetConfigListener {
    fun onTemplateChanged(templateIndex: Int)

    fun onThemeSelected(themeIndex: Int)

    fun onAlphaChanged(alpha: Int)

    fun onSizeChanged(size: Int)

    fun onColorChanged(color: Int)

    fun onAuthorChanged(author: String)

    fun onTextChanged(text: String)

    fun onStyleChanged(style: Int)

    fun onFontChanged(fontIndex: Int)

    fun onFontSizeChanged(size: Int)

    fun onBackgroundAlphaChanged(alpha: Int)

    fun onReset()

    fun onEdit()
    fun onDone()
    fun onNext()
    fun onPrevious()
    fun onCancel()
    fun onPreview()
}
