/*
 * Builds a share template from a cover image, a text block and a source row that shows either a
 * referenced work or an author, each with a name and a small picture. setConfigureBean passes the
 * bean to the cover and text views, applies the text styling and the row typeface, and then calls
 * updateSource to choose what the row shows. A reference takes precedence over the author, and the
 * row is hidden when neither is present. Images go through Glide with a center crop and rounded
 * corners, and they are not requested while the device is offline. Each lifecycle hook calls super
 * first, then refreshes only what it affects.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class ShareTemplateNineView(context: Context) : ShareTemplateBaseView(context) {

    private val coverView: ShareImageView
    private val textView: ShareTextContentView
    private val sourceLayout: LinearLayout
    private val sourceCover: ImageView
    private val sourceName: TextView

    init {
        View.inflate(context, R.layout.layout_share_template_nine_view, this).run {
            coverView = findViewById(R.id.iv_share_template_nine_cover)
            textView = findViewById(R.id.ll_share_template_nine_text)
            sourceLayout = findViewById(R.id.ll_share_template_nine_source)
            sourceCover = findViewById(R.id.iv_share_template_nine_source_cover)
            sourceName = findViewById(R.id.tv_share_template_nine_source_name)
        }
    }

    /**
     * Uses the bean's current typeface for the source name. It needs the bean to be set, so it is
     * called only from setConfigureBean and onStartEdit.
     */
    private fun applyTypeface() {
        sourceName.typeface = mConfigureBean!!.currentTypeFace()
    }

    /** Shows the reference if one is set, otherwise the author; hides the row when neither is set. */
    private fun updateSource() {
        // Only null counts as absent here. For example, a referenceName of "" with a null
        // referenceCover still takes the reference branch and shows an empty name.
        if (mConfigureBean?.shareSourceBean?.referenceCover == null &&
            mConfigureBean?.shareSourceBean?.referenceName == null
        ) {
            if (mConfigureBean?.shareSourceBean?.authorCover == null &&
                mConfigureBean?.shareSourceBean?.authorName == null
            ) {
                sourceLayout.visibility = GONE
            } else {
                sourceLayout.visibility = VISIBLE
                val drawable = GradientDrawable().apply {
                    // The author badge uses 10dp corners, while the reference badge below uses
                    // 2dp.
                    cornerRadius = SizeUtils.dp2px(10f).toFloat()
                    setColor(Color.parseColor("#33FFFFFF"))
                }
                sourceLayout.background = drawable
                sourceName.text = mConfigureBean?.shareSourceBean?.authorName.orEmpty()
                // The name is already set, so an offline device still shows the text. The picture
                // keeps whatever sourceCover held before.
                if (NetworkUtils2.isConnected(context).not()) return

                val corner = SizeUtils.dp2px(10f)
                // CenterCrop runs before RoundedCorners, so the corners are cut from the image
                // that has already been cropped to the view.
                val sampleRequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(corner))
                // While the full image loads, this request supplies the thumbnail, so the default
                // avatar appears in the same crop and corner shape.
                val sampleRequest = Glide.with(context).load(R.drawable.ic_default_avatar).apply(sampleRequestOptions)
                val url = mConfigureBean?.shareSourceBean?.authorCover
                // An empty but non-null authorCover still makes the row visible, and it lands here
                // on the default avatar.
                if (url.isNullOrEmpty()) {
                    Glide.with(context)
                        .load(R.drawable.ic_default_avatar)
                        .apply(sampleRequestOptions)
                        .into(sourceCover)
                } else {
                    val transformUrl = ImageSaveUtils.getThumbnailUrl(url, 5)
                    // Shows img_head_placeholder while loading and falls back to the default
                    // avatar if the request fails.
                    Glide.with(context)
                        .load(transformUrl)
                        .placeholder(R.drawable.img_head_placeholder)
                        .error(R.drawable.ic_default_avatar)
                        .apply(sampleRequestOptions)
                        .thumbnail(sampleRequest)
                        .into(sourceCover)
                }
            }
        } else {
            sourceLayout.visibility = VISIBLE
            val drawable = GradientDrawable().apply {
                cornerRadius = SizeUtils.dp2px(2f).toFloat()
                setColor(Color.parseColor("#33FFFFFF"))
            }
            sourceLayout.background = drawable
            sourceName.text = mConfigureBean?.shareSourceBean?.referenceName.orEmpty()
            if (NetworkUtils2.isConnected(context).not()) return

            val corner = SizeUtils.dp2px(2f)
            val sampleRequestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(corner))
            // For references, the placeholder image serves as both the thumbnail and the fallback,
            // instead of the avatar used for authors.
            val sampleRequest = Glide.with(context).load(R.drawable.img_head_placeholder).apply(sampleRequestOptions)
            val url = mConfigureBean?.shareSourceBean?.referenceCover
            // An empty cover URL loads the placeholder image without making a network request.
            if (url.isNullOrEmpty()) {
                Glide.with(context)
                    .load(R.drawable.img_head_placeholder)
                    .apply(sampleRequestOptions)
                    .into(sourceCover)
            } else {
                val transformUrl = ImageSaveUtils.getThumbnailUrl(url, 5)
                Glide.with(context)
                    .load(transformUrl)
                    .placeholder(R.drawable.img_head_placeholder)
                    .error(R.drawable.img_head_placeholder)
                    .apply(sampleRequestOptions)
                    .thumbnail(sampleRequest)
                    .into(sourceCover)
            }
        }
    }

    override fun onRecycle() {
        super.onRecycle()
        textView.updateContentAlignment()
    }

    /**
     * Only the content size is reapplied here, because this template shows no author text in
     * textView.
     */
    override fun onCapture() {
        super.onCapture()
        textView.updateContentTextSize()
    }

    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverView.setConfigureBean(mConfigureBean!!)
        coverView.loadCover()
        textView.setConfigureBean(mConfigureBean!!)
        textView.updateContentTextSize()
        textView.updateContentTypeface()
        textView.updateContentAlignment()
        textView.applyContentColor()
        textView.updateContentLineSpacing()
        applyTypeface()
        // This must run after super.setConfigureBean, since updateSource reads shareSourceBean
        // from mConfigureBean.
        updateSource()
    }

    override fun onStartEdit() {
        super.onStartEdit()
        textView.updateContentTypeface()
        applyTypeface()
    }

    override fun refreshCover() {
        super.refreshCover()
        // Only the cover is reloaded; the source row is refreshed only when setConfigureBean runs.
        coverView.loadCover()
    }

    override fun onEndEdit() {
        super.onEndEdit()
        // Line spacing is reapplied when editing ends.
        textView.updateContentLineSpacing()
    }
}
