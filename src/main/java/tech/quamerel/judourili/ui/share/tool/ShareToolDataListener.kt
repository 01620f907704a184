/*
 * Declares the callbacks a share tool panel uses to report edits and actions to its host, such as
 * template, font, picture, colour, text layout, watermark and save. ShareToolTextView calls the
 * text-layout callbacks after it has written the new value into its ShareConfigureBean.
 */
package tech.quamerel.judourili.ui.share.tool

import android.widget.ImageView
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.PicCateBean
import tech.quamerel.judourili.model.PictureBean

/*
    分享工具箱数据监听
 */
interface ShareToolDataListener {
    fun onTemplateSelected(position: Int)

    fun onFontSelected2(fontBean: FontBean)

    fun onPictureClicked(pictureBean: PictureBean)

    fun onPictureLoaded(pictureBean: PictureBean, imageView: ImageView)

    fun onRefresh()

    fun onEditStarted()

    fun onPictureChanged(pictureBean: PictureBean)

    fun onImageCleared()

    fun onPictureCategorySelected(isAuthor: Boolean, categoryBean: PicCateBean)

    fun onBackgroundChanged()

    fun onColorChanged()

    fun onFontSizeChanged()

    fun onLineSpaceChanged()

    fun onAlignmentChanged()

    fun onElementToggled(isAuthor: Boolean)

    /**
     * Raised for a change to either the author or the reference flag, so the receiver reads both
     * flags from the bean.
     */
    fun onAttributionChanged()

    fun onWatermarkChanged(selected: Boolean)

    fun onSaveRequested()

    fun onPanelDismissed()
}
