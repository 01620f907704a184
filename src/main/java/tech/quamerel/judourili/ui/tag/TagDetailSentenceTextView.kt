/*
 * Shows a sentence's text full screen, picking a font size from its length, over a background made
 * from a shrunk and blurred copy of its first picture. The scroll view's margins are fixed at
 * construction from the status bar height; setSentenceBean then sets the text and, when the
 * network is available, starts the picture load.
 */
package tech.quamerel.judourili.ui.tag

import android.content.Context
import android.graphics.Bitmap
import android.util.TypedValue
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tech.quamerel.judourili.GlideApp
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class TagDetailSentenceTextView(context: Context) : ConstraintLayout(context) {

    private var sentenceBean: SentenceBean? = null
    /**
     * Screen size captured once and used as the fixed decode size for the background request.
     */
    private val textWidth = ScreenUtils.getScreenWidth()
    private val textHeight = ScreenUtils.getScreenHeight()
    private val contentScroll: ScrollView
    private val contentText: TextView
    private val coverBg: ImageView

    init {
        val view = inflate(context, R.layout.layout_tag_detail_sentence_text_view, this)
        contentScroll = view.findViewById(R.id.sv_tag_detail_text_content)
        contentText = view.findViewById(R.id.tv_tag_detail_text_content)
        coverBg = view.findViewById(R.id.iv_tag_detail_sentence_cover_bg)

        val statusBarHeight = BarUtils.getStatusBarHeight()
        val params = contentScroll.layoutParams as LayoutParams
        // The top margin clears the status bar plus 64dp and the bottom leaves 171dp, so the text
        // scrolls between those bands.
        params.topMargin = statusBarHeight + SizeUtils.dp2px(64f)
        params.bottomMargin = SizeUtils.dp2px(171f)
        contentScroll.layoutParams = params
    }

    fun setSentenceBean(sentenceBean: SentenceBean) {
        this.sentenceBean = sentenceBean

        contentText.text = sentenceBean.content ?: ""
        // Example: a 40-character sentence fails the 25 test and passes the 60 test, so it gets
        // 28sp; anything over 100 characters gets 20sp.
        val size = this.sentenceBean?.content?.length ?: 0
        if (size <= 25) {
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
        } else if (size <= 60) {
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        } else if (size <= 100) {
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
        } else {
            contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        }

        // Offline, only the text is updated and the background keeps its previous image.
        if (context != null && NetworkUtils2.isAvailable(context)) {
            // Only the first picture of the sentence is used.
            val coverUrl = ImageSaveUtils.getThumbnailUrl(sentenceBean.pictures?.firstOrNull()?.url ?: "", 3)
            GlideApp.with(context)
                .asBitmap()
                .override(textWidth, textHeight)
                .load(coverUrl)
                .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                .error(R.drawable.img_placeholder)
                .listener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning true tells Glide the failure is handled, so the error drawable
                        // is not placed into coverBg.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        if (resource != null) {
                            //压缩图片
                            val mWidth = 300
                            // Keeps the aspect ratio at a 300px width, e.g. a 1080x1920 bitmap
                            // gives 1920 / 1080 * 300 = 533.
                            val mHeight = (resource.height.toFloat() / resource.width * mWidth).toInt()
                            val shrinkBitmap = Bitmap.createScaledBitmap(resource, mWidth, mHeight, false)
                            //模糊
                            val blurBitmap = ImageUtils.fastBlur(shrinkBitmap, 0.2f, 25f)
                            shrinkBitmap.recycle()
                            // The blurred copy is set directly, and the full-size bitmap is never
                            // shown.
                            coverBg.setImageBitmap(blurBitmap)
                        }
                        // Returning true stops Glide from also putting the unblurred bitmap into
                        // coverBg.
                        return true
                    }
                })
                .into(coverBg)
        }
    }
}
