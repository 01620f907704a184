/*
 * Renders a buzzword card. The holder lays out the title characters and their pinyin through
 * FindBuzzwordView. It then fits the paraphrase text to the row count that layout returns, and
 * paints the background from an image URL, a colour list or an id-derived colour. The binder
 * passes its listener to every holder it creates, and bind reads the bean through this.bean after
 * super.bind.
 */
package tech.quamerel.judourili.ui.main.find

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

class FindBuzzwordBinder(listener: FindActionListener?) :
    ItemViewBinder<FindBean, FindBuzzwordBinder.ViewHolder>() {

    private val listener: FindActionListener? = listener

    class ViewHolder(itemView: View, listener: FindActionListener?) :
        FindItemViewHolder(itemView, listener) {

        private val wordsView: FindBuzzwordView
        private val paraphraseTitle: TextView
        private val paraphraseDesc: TextView
        private val backgroundImage: ImageView
        /**
         * Created on first use and reused for every later bind of this holder, so each background
         * branch sets its colours again instead of relying on the earlier state.
         */
        private var gradientDrawable: GradientDrawable? = null

        init {
            wordsView = itemView.findViewById(R.id.v_find_buzzword_words)
            paraphraseTitle = itemView.findViewById(R.id.tv_find_buzzword_paraphrase_title)
            paraphraseDesc = itemView.findViewById(R.id.tv_find_buzzword_paraphrase_desc)
            backgroundImage = itemView.findViewById(R.id.iv_find_buzzword_bg)
            // Fixes the content container's height once per holder to the screen width minus 20dp
            // on each side; the width is left to the layout.
            val params = contentContainer!!.layoutParams
            params.height =
                ScreenUtils.getScreenWidth() - SizeUtils.dp2px(20f) * 2
            contentContainer.layoutParams = params
        }

        private fun getGradientDrawable(): GradientDrawable {
            if (null == gradientDrawable) {
                gradientDrawable = GradientDrawable()
                gradientDrawable!!.cornerRadius = SizeUtils.dp2px(10f).toFloat()
            }
            return gradientDrawable!!
        }

        // Fallback background color picked from the item id
        private fun colorForId(id: Long?): Int {
            // A null id becomes 0 and a negative id gives a negative remainder, so both fall to
            // the else colour. For example, id 23 gives 23 % 10 = 3.
            val idLong = id ?: 0L
            return when (idLong % 10) {
                1L -> {
                    Color.parseColor("#955539")
                }

                2L -> {
                    Color.parseColor("#B25D25")
                }

                3L -> {
                    Color.parseColor("#789262")
                }

                4L -> {
                    Color.parseColor("#50616D")
                }

                5L -> {
                    Color.parseColor("#75878A")
                }

                6L -> {
                    Color.parseColor("#7491A6")
                }

                7L -> {
                    Color.parseColor("#856D72")
                }

                8L -> {
                    Color.parseColor("#6B6882")
                }

                9L -> {
                    Color.parseColor("#065279")
                }

                else -> {
                    Color.parseColor("#A7535A")
                }
            }


        }

        override fun bind(bean: FindBean?) {
            super.bind(bean)
            // The returned row count is 0 for an empty title and otherwise the number of character
            // rows; it drives maxLines below.
            val rowCount = wordsView.layoutWords(
                this.bean?.metadata?.title,
                this.bean?.metadata?.pinyin
            )
            val paraphrase = this.bean?.metadata?.content ?: ""
            // Text of up to 60 characters uses 15sp and longer text uses 13sp. For example, a
            // 61-character paraphrase is drawn at 13sp.
            if (paraphrase.length <= 60) {
                paraphraseDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            } else {
                paraphraseDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            }
            // More title rows allow fewer paraphrase lines. One row allows 7 lines and two rows
            // allow 4, while 0 or three or more rows allow only 2.
            when (rowCount) {
                1 -> {
                    paraphraseDesc.maxLines = 7
                }

                2 -> {
                    paraphraseDesc.maxLines = 4
                }

                else -> {
                    paraphraseDesc.maxLines = 2
                }
            }
            paraphraseDesc.text = paraphrase
            val subtitle = this.bean?.metadata?.subtitle
            if (subtitle.isNullOrEmpty()) {
                paraphraseTitle.text = StringUtils.getString(R.string.find_buzzword_paraphrase)
            } else {
                paraphraseTitle.text = subtitle
            }
            val backgroundUrl = this.bean?.metadata?.backgroundUrl
            if (!backgroundUrl.isNullOrEmpty()) {
                // Both gradient ends get the same colour, which gives a solid colour behind the
                // image.
                getGradientDrawable().setColors(intArrayOf(Color.parseColor("#765D66"), Color.parseColor("#765D66")))
                backgroundImage.background = getGradientDrawable()
                // The image is fetched only on Wi-Fi. On other networks only the solid colour set
                // above is applied.
                if (NetworkUtils2.isWifi(backgroundImage.context)) {
                    val radius = SizeUtils.dp2px(10f)
                    val options =
                        RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
                    val urlThumbnail =
                        ImageSaveUtils.getThumbnailUrl(backgroundUrl, 2)
                    Glide.with(backgroundImage.context).load(urlThumbnail).apply(options)
                        .into(backgroundImage)
                }
            } else {
                // Clearing cancels any pending Glide load for this recycled ImageView, so an
                // earlier item's image cannot land over the colour background.
                Glide.with(backgroundImage.context).clear(backgroundImage)
                val backgroundColors = this.bean?.metadata?.backgroundColors
                if (!backgroundColors.isNullOrEmpty()) {
                    backgroundImage.setImageResource(android.R.color.transparent)
                    // Exactly two entries make a gradient, while one entry or more than two use
                    // only the first colour for both ends. Color.parseColor throws
                    // IllegalArgumentException on a string it cannot parse.
                    if (backgroundColors.size == 2) {
                        val colors = intArrayOf(
                            Color.parseColor(backgroundColors[0]),
                            Color.parseColor(backgroundColors[1])
                        )
                        getGradientDrawable().colors = colors
                    } else {
                        val colors = intArrayOf(
                            Color.parseColor(backgroundColors[0]),
                            Color.parseColor(backgroundColors[0])
                        )
                        getGradientDrawable().colors = colors
                    }
                    backgroundImage.background = getGradientDrawable()

                } else {
                    backgroundImage.setImageResource(android.R.color.transparent)
                    // setColor replaces any gradient colours left from an earlier bind with one
                    // solid colour.
                    getGradientDrawable().setColor(colorForId(this.bean?.id))
                    backgroundImage.background = getGradientDrawable()
                }
            }
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val view = inflater.inflate(R.layout.layout_find_buzzword, parent, false)
        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }


}
