/*
 * Binds a poem-type feed item into a card showing a summary, optional author and title lines, and
 * a background. The background is a network image, a one- or two-colour gradient, or transparent.
 * The binder inflates the layout and hands each item to the holder's bind. That bind calls the
 * base bind first, then reads the item back through this.bean. The holder sets its content height
 * once at creation and reuses a single gradient drawable across rebinds.
 */
package tech.quamerel.judourili.ui.main.find

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.FindBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2

/**
 * The nullable listener is passed to every holder this binder creates.
 */
class FindPoemBinder(private val listener: FindActionListener?) : ItemViewBinder<FindBean, FindPoemBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: FindBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.layout_find_poem, parent, false), listener)
    }

    class ViewHolder(itemView: View, listener: FindActionListener?) : FindItemViewHolder(itemView, listener) {
        private val summaryView: TextView = itemView.findViewById(R.id.tv_find_poem_summary)
        private val authorView: TextView = itemView.findViewById(R.id.tv_find_poem_author)
        private val titleView2: TextView = itemView.findViewById(R.id.tv_find_poem_title)
        private val backgroundView: ImageView = itemView.findViewById(R.id.iv_find_poem_bg)
        private var gradientDrawable: GradientDrawable? = null

        init {
            // The content area is made nearly square: the screen width minus twice 20dp. On a
            // 1080px-wide screen at density 3, that is 1080 - 60*2 = 960px. This runs once per
            // holder, not per bind.
            contentContainer!!.layoutParams = contentContainer.layoutParams.apply {
                height = (ScreenUtils.getScreenWidth() - SizeUtils.dp2px(16f + 4f) * 2)
            }
        }

        // Lazily created rounded drawable used for the colour-gradient background
        private fun getGradientDrawable(): GradientDrawable {
            // The first call creates the drawable and caches it in gradientDrawable. Later calls
            // return the same instance, so each rebind only changes its colours.
            return (gradientDrawable ?: GradientDrawable().apply {
                gradientDrawable = this
                cornerRadius = SizeUtils.dp2px(10f).toFloat()
            })
        }


        override fun bind(bean: FindBean?) {
            super.bind(bean)

            // Every visible view is reset on each bind, so a recycled holder never keeps text from
            // a previous item.
            summaryView.text = this.bean?.metadata?.summary ?: ""

            if (!this.bean?.metadata?.author.isNullOrEmpty()) {
                authorView.visibility = View.VISIBLE
                authorView.text = this.bean?.metadata?.author ?: ""
            } else {
                authorView.visibility = View.GONE
            }

            if (!this.bean?.metadata?.title.isNullOrEmpty()) {
                titleView2.visibility = View.VISIBLE
                titleView2.text = this.bean?.metadata?.title ?: ""
            } else {
                titleView2.visibility = View.GONE
            }

            if (!this.bean?.metadata?.backgroundUrl.isNullOrEmpty()) {
                // Clears any gradient left on the background by an earlier colour-backed item, so
                // only the loaded image shows.
                backgroundView.setBackgroundResource(android.R.color.transparent)
                // With no network, no request is started and the view keeps whatever image it
                // already had.
                if (NetworkUtils2.isAvailable(backgroundView.context)) {
                    val radius = SizeUtils.dp2px(10f)
                    val requestOptions = RequestOptions().transform(
                        CenterCrop(), RoundedCorners(radius)
                    )
                    val url = ImageSaveUtils.getThumbnailUrl(this.bean?.metadata?.backgroundUrl, size = 2)
                    Glide.with(backgroundView.context)
                        .load(url)
                        .apply(requestOptions)
                        .into(backgroundView)
                }
            } else if (!this.bean?.metadata?.backgroundColors.isNullOrEmpty()) {
                // Cancels any image request still pending from an earlier image-backed item, so it
                // cannot land over the gradient.
                Glide.with(backgroundView.context).clear(backgroundView)
                backgroundView.setImageResource(android.R.color.transparent)
                val colors = this.bean?.metadata?.backgroundColors!!
                // Exactly two entries give a two-stop gradient. Any other non-empty count uses
                // only the first colour, repeated, which gives a solid fill. For example,
                // ["#ff0000"] becomes {red, red}.
                if (colors.size == 2) {
                    val color1 = colors[0]
                    val color2 = colors[1]
                    val array = intArrayOf(Color.parseColor(color1), Color.parseColor(color2))
                    getGradientDrawable().colors = array
                    backgroundView.background = getGradientDrawable()
                } else {
                    val color1 = colors[0]
                    val array = intArrayOf(Color.parseColor(color1), Color.parseColor(color1))
                    getGradientDrawable().colors = array
                    backgroundView.background = getGradientDrawable()
                }
            } else {
                // With neither an image URL nor colours, both layers are cleared to transparent.
                backgroundView.setImageResource(android.R.color.transparent)
                backgroundView.setBackgroundResource(android.R.color.transparent)
            }
        }
    }
}
