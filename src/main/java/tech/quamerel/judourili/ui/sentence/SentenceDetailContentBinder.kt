/*
 * Binds a SentenceBean into the detail content item of a multitype RecyclerView list.
 * onCreateViewHolder inflates the layout and gives the shared SentenceItemListener to each
 * ViewHolder, and onBindViewHolder passes the bean on to ViewHolder.bind. The holder remembers the
 * last bean and its detail string, so a rebind with nothing changed does no work. A bind loads the
 * first picture's thumbnail into the cover and tints the decor view from that image's palette. It
 * also fills in the text and arranges the author and reference views by name length. Cover taps
 * and author view events go back through the listener.
 */
package tech.quamerel.judourili.ui.sentence

import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.integration.webp.decoder.WebpDrawable
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tech.quamerel.judourili.GlideApp
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SystemUtil

class SentenceDetailContentBinder(
    private val listener: SentenceItemListener?
) : ItemViewBinder<SentenceBean, SentenceDetailContentBinder.ViewHolder>() {

    /**
     * Holds the views of one content item. sentenceBean and detail record what was bound last, and
     * both bind and the cover click handler read them.
     */
    class ViewHolder(
        itemView: View,
        private val listener: SentenceItemListener?
    ) : RecyclerView.ViewHolder(itemView) {

        private val coverImage: ImageView = itemView.findViewById(R.id.iv_sentence_detail_cover)
        private val contentText: TextView = itemView.findViewById(R.id.tv_sentence_detail_content)
        private val authorLayout: LinearLayout = itemView.findViewById(R.id.ll_sentence_detail_author)
        private val decorView: View = itemView.findViewById(R.id.view_sentence_detail_decor)
        private val firstAuthorView: SentenceDetailAuthorView = itemView
            .findViewById(R.id.view_sentence_detail_first_author)
        private val secondAuthorView: SentenceDetailAuthorView = itemView
            .findViewById(R.id.view_sentence_detail_second_author)
        private val rootLayout: ConstraintLayout = itemView
            .findViewById(R.id.cl_sentence_detail_content_root)

        private var sentenceBean: SentenceBean? = null
        private var detail: String? = null

        init {
            firstAuthorView.sentenceAuthorListener = listener
            secondAuthorView.sentenceAuthorListener = listener
            // The root is kept at least as tall as the global content height minus 104dp, so a
            // short sentence still fills that area.
            val spacing = SizeUtils.dp2px(104f)
            rootLayout.minHeight = GlobalData.instance.contentHeight - spacing
            // The handler reads sentenceBean at tap time, so it uses whichever bean was bound
            // last. If that bean has no pictures, a tap does nothing.
            coverImage.setOnClickListener {
                val pictures = sentenceBean?.pictures
                if (pictures.isNullOrEmpty()) {
                    return@setOnClickListener
                }
                val list = ArrayList<String>()
                // Index 0 gets the same thumbnail URL that the cover shows. Later pictures use
                // their own url, and a null url becomes an empty string.
                for ((idx, picture) in pictures.withIndex()) {
                    if (idx == 0) {
                        list.add(ImageSaveUtils.getThumbnailUrl(picture.url, 1))
                    } else {
                        list.add(picture.url ?: "")
                    }
                }
                listener?.onPicturesClick(sentenceBean?.pictures, list, coverImage)
            }
            if (SystemUtil.isLargeScreen(itemView.context)) {
                val params = coverImage.layoutParams as ConstraintLayout.LayoutParams
                // With "H,3:1" ConstraintLayout derives the cover height from its width. On large
                // screens a cover 900px wide is therefore 300px tall.
                params.dimensionRatio = "H,3:1"
            }
        }

        fun bind(sentenceBean: SentenceBean) {
            // An equal bean returns at once. Otherwise the bean is stored, but the views are only
            // rebuilt when its detail differs from the one bound last, so a new bean with the same
            // detail keeps the old views.
            if (this.sentenceBean == sentenceBean) {
                return
            }
            this.sentenceBean = sentenceBean
            val update = detail != sentenceBean.detail
            if (!update) {
                return
            }
            this.detail = sentenceBean.detail
            val pictures = sentenceBean.pictures
            if (pictures.isNullOrEmpty()) {
                coverImage.visibility = View.GONE
            } else {
                coverImage.visibility = View.VISIBLE
                // The placeholder is set first so a reused holder does not keep showing the
                // previous cover. With no network, no request is made and the placeholder stays.
                coverImage.setImageResource(R.drawable.img_placeholder)
                val picture = pictures.first()
                val thumbnailUrl = ImageSaveUtils.getThumbnailUrl(picture.url, 1)
                if (NetworkUtils2.isNetworkAvailable(coverImage.context)) {
                    // The request runs asBitmap so that onResourceReady receives a Bitmap that
                    // Palette can sample.
                    GlideApp
                        .with(coverImage.context)
                        .asBitmap()
                        .load(thumbnailUrl)
                        .transform(WebpDrawable::class.java, WebpDrawableTransformation(CenterCrop()))
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                val color = Color.parseColor("#333333")
                                decorView.setBackgroundColor(color)
                                return false
                            }

                            override fun onResourceReady(
                                resource: Bitmap?,
                                model: Any?,
                                target: Target<Bitmap>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                if (resource == null) {
                                    val color = Color.parseColor("#333333")
                                    decorView.setBackgroundColor(color)
                                } else {
                                    // Palette generates asynchronously and uses the dark muted
                                    // swatch. It falls back to the same fixed color when the
                                    // palette is null.
                                    Palette.from(resource).generate {
                                        val defaultColor = Color.parseColor("#333333")
                                        val color = it?.getDarkMutedColor(defaultColor)
                                        if (color != null) {
                                            decorView.setBackgroundColor(color)
                                        } else {
                                            decorView.setBackgroundColor(defaultColor)
                                        }
                                    }
                                }
                                return false
                            }
                        })
                        .into(coverImage)
                }
            }
            contentText.text = sentenceBean.content
            contentText.setTextIsSelectable(false)
            contentText.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            contentText.setTextIsSelectable(true)
            val author = sentenceBean.author
            val reference = sentenceBean.reference
            if (author != null && reference != null) {
                // A null name counts as zero. An 8-character author and a 6-character reference
                // give 14, which is over 12 and selects the vertical layout. Names of 6 and 6 give
                // 12, which stays horizontal.
                val authorNameLength = author.name?.length ?: 0
                val referenceNameLength = reference.name?.length ?: 0
                val length = authorNameLength + referenceNameLength
                // Long names are stacked vertically, the longer one shown second
                if (length > 12) {
                    authorLayout.orientation = LinearLayout.VERTICAL
                    firstAuthorView.visibility = View.VISIBLE
                    secondAuthorView.visibility = View.VISIBLE
                    // When the lengths are equal, the author goes first, as in the horizontal
                    // case.
                    if (authorNameLength > referenceNameLength) {
                        firstAuthorView.setReference(reference)
                        secondAuthorView.setAuthor(author)
                    } else {
                        firstAuthorView.setAuthor(author)
                        secondAuthorView.setReference(reference)
                    }
                } else {
                    authorLayout.orientation = LinearLayout.HORIZONTAL
                    firstAuthorView.visibility = View.VISIBLE
                    secondAuthorView.visibility = View.VISIBLE
                    firstAuthorView.setAuthor(author)
                    secondAuthorView.setReference(reference)
                }
            } else if (author != null) {
                authorLayout.orientation = LinearLayout.HORIZONTAL
                firstAuthorView.visibility = View.VISIBLE
                secondAuthorView.visibility = View.GONE
                firstAuthorView.setAuthor(author)
            } else if (reference != null) {
                authorLayout.orientation = LinearLayout.HORIZONTAL
                firstAuthorView.visibility = View.VISIBLE
                secondAuthorView.visibility = View.GONE
                firstAuthorView.setReference(reference)
            } else {
                firstAuthorView.visibility = View.GONE
                secondAuthorView.visibility = View.GONE
            }
        }
    }

    /**
     * The holder's own equality checks decide whether anything is redrawn.
     */
    override fun onBindViewHolder(holder: ViewHolder, item: SentenceBean) {
        holder.bind(item)
    }

    /**
     * attachToRoot is false because the RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_sentence_detail_content, parent, false)
        return ViewHolder(itemView, listener)
    }
}
