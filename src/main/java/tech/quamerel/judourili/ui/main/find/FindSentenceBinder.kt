/*
 * Renders a FindBean as a sentence card in a multitype list. The binder inflates the card layout
 * and hands the same listener to every ViewHolder, then delegates each bind to ViewHolder.bind.
 * bind runs the base class bind first, then fills in author, reference and sentence text, sizes
 * the sentence by its length, loads a reference thumbnail, and picks either the cover image or a
 * gradient background. Each holder lazily creates one GradientDrawable and recolors that same
 * instance on every bind.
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
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The listener may be null; it is only stored here and passed on to each holder.
 */
class FindSentenceBinder(listener: FindActionListener?) :
    ItemViewBinder<FindBean, FindSentenceBinder.ViewHolder>() {

    private val listener: FindActionListener?

    init {
        this.listener = listener
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val itemView = inflater.inflate(R.layout.layout_find_sentence, parent, false)
        // Inflating with attachToRoot false lets the RecyclerView attach the view itself, and
        // every holder shares the binder's listener.
        return ViewHolder(itemView, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    class ViewHolder(itemView: View, listener: FindActionListener?) :
        FindItemViewHolder(itemView, listener) {
        private val cover: ImageView
        private val summary: TextView
        private val author: TextView
        private val reference: TextView
        private val referenceCover: ImageView
        private val defaultMark: ImageView
        /**
         * Created on first use by getGradientDrawable and reused afterwards, so each setColors
         * call recolors the one instance wherever it is currently attached.
         */
        private var gradientDrawable: GradientDrawable? = null
        init {
            cover = itemView.findViewById(R.id.iv_find_sentence_cover)
            summary = itemView.findViewById(R.id.tv_find_sentence_summary)
            author = itemView.findViewById(R.id.tv_find_sentence_author)
            reference = itemView.findViewById(R.id.tv_find_sentence_reference)
            referenceCover = itemView.findViewById(R.id.iv_find_sentence_reference_cover)
            defaultMark = itemView.findViewById(R.id.iv_find_sentence_default_mark)

            // Card height keeps an 87:67 ratio to the screen width minus the side padding
            val params = contentContainer!!.layoutParams
            // Worked example: a 1080 px wide screen with 20 dp equal to 60 px gives (1080 - 120) *
            // 87 / 67 = 1246.56, which truncates to 1246 px.
            params.height =
                ((ScreenUtils.getScreenWidth() - SizeUtils.dp2px(20.0f) * 2) * 87.0f / 67.0f).toInt()
            contentContainer!!.layoutParams = params
        }

        override fun bind(bean: FindBean?) {
            super.bind(bean)
            // isNullOrEmpty covers a null bean, metadata or author, and all of them hide the view.
            // Visibility is set on both branches because recycled holders keep the state from
            // their last item.
            if (!bean?.metadata?.author.isNullOrEmpty()) {
                author.visibility = View.VISIBLE
                author.text = bean!!.metadata!!.author!!
            } else {
                author.visibility = View.GONE
            }
            val referenceText = bean?.metadata?.reference
            if (!referenceText.isNullOrEmpty()) {
                reference.visibility = View.VISIBLE
                var ref: String = referenceText
                // Removes every 《 and 》 mark wherever it appears, so 《Title》 is shown as Title.
                ref = ref.replace("《", "")
                ref = ref.replace("》", "")
                reference.text = ref
            } else {
                reference.visibility = View.GONE
            }

            // Null content becomes an empty string, which falls into the first size band.
            val sentence = bean?.metadata?.content ?: ""
            // The first matching band wins. For example, a 40-character sentence gets 18 dp and a
            // 101-character one gets 15 dp. Length counts UTF-16 chars.
            when {
                sentence.length <= 25 -> summary.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    22.0f
                )
                sentence.length <= 60 -> summary.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    18.0f
                )
                sentence.length <= 100 -> summary.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16.0f
                )
                else -> summary.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f)
            }
            summary.text = sentence

            if (!bean?.metadata?.referenceCoverUrl.isNullOrEmpty()) {
                referenceCover.visibility = View.VISIBLE
                // The Glide request is only issued when NetworkUtils2.isAvailable returns true for
                // the view's context.
                if (NetworkUtils2.isAvailable(referenceCover.context)) {
                    // The transforms run in order, so the bitmap is cropped to the view first and
                    // the 2 dp corners are rounded on the cropped result.
                    val options = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(2.0f)))
                    Glide.with(referenceCover.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                bean?.metadata?.referenceCoverUrl,
                                4
                            )
                        )
                        .apply(options)
                        .into(referenceCover)
                }
            } else {
                referenceCover.visibility = View.GONE
            }

            if (!bean?.metadata?.coverUrl.isNullOrEmpty()) {
                defaultMark.visibility = View.GONE
                // Both ends get the same color, so the shared drawable becomes a flat, rounded
                // fill behind the card content while a cover is present.
                getGradientDrawable().setColors(
                    intArrayOf(
                        Color.parseColor(
                            "#4D000000"
                        ), Color.parseColor("#4D000000")
                    )
                )
                contentContainer!!.background = getGradientDrawable()
                if (NetworkUtils2.isAvailable(cover.context)) {
                    val options = RequestOptions().transform(CenterCrop(), RoundedCorners(
                        SizeUtils.dp2px(10.0f)
                    ))
                    Glide.with(cover.context)
                        .load(
                            ImageSaveUtils.getThumbnailUrl(
                                bean?.metadata?.coverUrl,
                                1,
                                if (bean?.metadata?.isBlur == true) 10 else 0,
                                25
                            )
                        )
                        .apply(options)
                        .into(cover)
                }
            } else {
                // Clearing cancels any pending Glide load on this recycled view, so an image from
                // an earlier item cannot land after the fallback is drawn.
                Glide.with(cover.context).clear(cover)
                cover.setImageResource(android.R.color.transparent)
                defaultMark.visibility = View.VISIBLE
                // Removes the overlay fill that the cover branch put on the container.
                contentContainer!!.setBackgroundColor(0)
                if (!bean?.metadata?.backgroundColors.isNullOrEmpty()) {
                    // Only a list of exactly two entries makes a two-color gradient. Any other
                    // non-empty size, such as one or three, repeats the first color.
                    // Color.parseColor throws IllegalArgumentException on a string it cannot
                    // parse.
                    if (bean!!.metadata!!.backgroundColors!!.size == 2) {
                        val color0 = bean!!.metadata!!.backgroundColors!![0]
                        val color1 = bean!!.metadata!!.backgroundColors!![1]
                        getGradientDrawable().setColors(
                            intArrayOf(
                                Color.parseColor(color0),
                                Color.parseColor(color1)
                            )
                        )
                        cover.background = getGradientDrawable()
                    } else {
                        val color0 = bean!!.metadata!!.backgroundColors!![0]
                        getGradientDrawable().setColors(
                            intArrayOf(
                                Color.parseColor(color0),
                                Color.parseColor(color0)
                            )
                        )
                        cover.background = getGradientDrawable()
                    }
                } else {
                    // A null bean or id maps to 0 and takes the default pair.
                    getGradientDrawable().setColors(getGradientColors(bean?.id))
                    cover.background = getGradientDrawable()
                }
            }
        }

        private fun getGradientDrawable(): GradientDrawable {
            if (gradientDrawable == null) {
                gradientDrawable = GradientDrawable()
                // The 10 dp radius matches the 10 dp rounding applied to the cover image, so
                // fallback and image share the same corners.
                gradientDrawable!!.cornerRadius = SizeUtils.dp2px(10.0f).toFloat()
                gradientDrawable!!.orientation = GradientDrawable.Orientation.TOP_BOTTOM
                gradientDrawable!!.gradientType = GradientDrawable.LINEAR_GRADIENT
            }
            return gradientDrawable!!
        }

        // Fallback gradient chosen by the last digit of the id
        private fun getGradientColors(id: Long?): IntArray {
            // Worked example: id 1234 gives 4 and the fourth pair. Kotlin's % keeps the sign, so a
            // negative id such as -3 gives -3 and lands in else.
            return when ((id ?: 0L) % 10) {
                1L -> intArrayOf(Color.parseColor("#888F93"), Color.parseColor("#96A5B3"))
                2L -> intArrayOf(Color.parseColor("#7AACB2"), Color.parseColor("#91BBCB"))
                3L -> intArrayOf(Color.parseColor("#808197"), Color.parseColor("#ABADC6"))
                4L -> intArrayOf(Color.parseColor("#7E8C87"), Color.parseColor("#A4B8AC"))
                5L -> intArrayOf(Color.parseColor("#CA8D5A"), Color.parseColor("#F0C29C"))
                6L -> intArrayOf(Color.parseColor("#DC7C71"), Color.parseColor("#F1A797"))
                7L -> intArrayOf(Color.parseColor("#E1C39D"), Color.parseColor("#E2D5C5"))
                8L -> intArrayOf(Color.parseColor("#CEA295"), Color.parseColor("#F2D0C3"))
                9L -> intArrayOf(Color.parseColor("#7A97B5"), Color.parseColor("#A7CCE1"))
                else -> intArrayOf(Color.parseColor("#868B7A"), Color.parseColor("#A2A494"))
            }
        }
    }


}
