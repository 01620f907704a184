/*
 * Binds a daily calendar card in the home list: date, lunar and week labels, a cover picture, the
 * sentence with its subheading, and a tinted mask over the cover. The binder creates holders that
 * share one SentenceClickListener. Each holder finds its views once in init and fixes the cover
 * size from the screen width, and bind then fills the views from a HomeBean. A tap on the card or
 * its text area reports the bound sentence, and a long press on the text area reports it too.
 */
package tech.quamerel.judourili.ui.main.home

import android.graphics.Color
import android.os.Build
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ColorUtils
import com.blankj.utilcode.util.ScreenUtils
import com.bumptech.glide.Glide
import me.drakeet.multitype.ItemViewBinder
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HomeBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SystemUtil

class HomeCalendarBinder(private val listener: SentenceClickListener?)
    : ItemViewBinder<HomeBean, HomeCalendarBinder.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, item: HomeBean) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
        val calendarView = inflater.inflate(R.layout.layout_home_calendar_item, parent, false)
        return ViewHolder(calendarView, listener)
    }

    class ViewHolder(itemView: View, private val listener: SentenceClickListener?) : HomeViewHolder(itemView) {
        private val coverImage: ImageView
        private val coverLayout: ConstraintLayout
        private val dateBlackText: TextView
        private val dateWhiteText: TextView
        private val sentenceText: TextView
        private val subheadingText: TextView
        private val lunarMonthText: TextView
        private val lunarGanzhiText: TextView
        private val lunarYearText: TextView
        private val weekText: TextView
        private val scrollView: ScrollView
        private val maskView: View

        /**
         * Both are computed once per holder and passed to Glide's override, so covers decode at
         * full width and two thirds of it; for example, a width of 1080 gives a height of 720.
         */
        private val screenWidth: Int
        private val coverHeight: Int
        /**
         * Click handlers read this at tap time, and bind compares against it to skip rewriting the
         * labels.
         */
        private var homeBean: HomeBean? = null

        init {
            coverImage = itemView.findViewById(R.id.iv_home_calendar_cover)
            coverLayout = itemView.findViewById(R.id.cl_home_calender_cover)
            dateBlackText = itemView.findViewById(R.id.tv_home_calendar_date_black)
            dateWhiteText = itemView.findViewById(R.id.tv_home_calendar_date_white)
            sentenceText = itemView.findViewById(R.id.tv_home_calendar_sentence)
            subheadingText = itemView.findViewById(R.id.tv_home_calendar_subheading)
            lunarMonthText = itemView.findViewById(R.id.tv_home_calendar_lunar_month)
            lunarGanzhiText = itemView.findViewById(R.id.tv_home_calendar_lunar_ganzhi)
            lunarYearText = itemView.findViewById(R.id.tv_home_calendar_lunar_year)
            weekText = itemView.findViewById(R.id.tv_home_calendar_week)
            scrollView = itemView.findViewById(R.id.sc_home_calendar_text)
            maskView = itemView.findViewById(R.id.view_home_calendar_mask)
            screenWidth = ScreenUtils.getScreenWidth()
            coverHeight = (screenWidth * 2.0 / 3.0).toInt()

            itemView.setOnClickListener {
                listener?.onSentenceClick(homeBean?.sentence)
            }

            val textLayout = itemView.findViewById<LinearLayout>(R.id.ll_home_calendar_text)
            textLayout.setOnClickListener {
                listener?.onSentenceClick(homeBean?.sentence)
            }
            // Returning true consumes the long press only when a bean is bound and it is not an
            // ad; otherwise false lets the event pass on, though the listener is called in both
            // cases.
            textLayout.setOnLongClickListener {
                listener?.onSentenceLongClick(homeBean?.sentence)
                homeBean != null && !homeBean!!.isAD
            }

            // On large screens the cover box keeps its width and takes its height from a 3:1
            // ratio; for example, a width of 1200 gives a height of 400.
            if (SystemUtil.isLargeScreen(itemView.context)) {
                val layoutParams = coverLayout.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.dimensionRatio = "H,3:1"
            }

            // Inter-word justification exists only from API 26, so older devices keep the default
            // alignment.
            if (Build.VERSION.SDK_INT >= 26) {
                sentenceText.justificationMode = Layout.JUSTIFICATION_MODE_INTER_WORD
            }
        }

        /**
         * The same horizontal offset goes to each of these four views so that they move together.
         */
        override fun translateContent(x: Int) {
            dateBlackText.translationX = x.toFloat()
            coverLayout.translationX = x.toFloat()
            weekText.translationX = x.toFloat()
            scrollView.translationX = x.toFloat()
        }

        fun bind(homeBean: HomeBean) {
            // The date and lunar labels are rewritten only when the bean differs by ==. The
            // sentence part below runs on every bind, so rebinding an equal bean still refreshes
            // the cover, text and mask.
            val same = this.homeBean == homeBean
            if (!same) {
                this.homeBean = homeBean
                dateBlackText.text = this.homeBean?.dateString ?: ""
                dateWhiteText.text = this.homeBean?.dateString ?: ""
                lunarMonthText.text = this.homeBean?.lunarMonthString ?: ""
                lunarGanzhiText.text = this.homeBean?.lunarGanzhiString ?: ""
                lunarYearText.text = this.homeBean?.lunarYearString ?: ""
                weekText.text = this.homeBean?.yearMonthWeekString ?: ""
            }

            if (homeBean.sentence != null) {
                val isWifi = NetworkUtils2.isWifi(coverImage.context)
                if (isWifi) {
                    // Only the first picture's URL is used; a missing or empty list passes null to
                    // getThumbnailUrl.
                    val cover = ImageSaveUtils.getThumbnailUrl(
                        this.homeBean?.sentence?.pictures?.getOrNull(0)?.url, 2)
                    Glide.with(coverImage.context).load(cover)
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .override(screenWidth, coverHeight).into(coverImage)
                } else {
                    // Clearing first cancels any pending Glide request for this view, so an
                    // earlier load cannot replace the placeholder after it is set.
                    Glide.with(coverImage.context).clear(coverImage)
                    coverImage.setImageResource(R.drawable.img_placeholder)
                }

                sentenceText.text = this.homeBean?.sentence?.content ?: ""
                subheadingText.text = this.homeBean?.sentence?.subheading ?: ""
                // An empty subheading is set to GONE so that it takes no space.
                subheadingText.visibility =
                    if (subheadingText.text.isEmpty()) View.GONE else View.VISIBLE

                val maskColor = this.homeBean?.sentence?.maskColor
                // Only a string of seven characters, such as #1A2B3C, is parsed; null or any other
                // length falls back to black.
                if (maskColor != null && maskColor.length == 7) {
                    maskView.setBackgroundColor(Color.parseColor(maskColor))
                } else {
                    maskView.setBackgroundColor(ColorUtils.getColor(R.color.colorBlack))
                }

                val maskTransparent = this.homeBean?.sentence?.maskTransparent
                // Null or anything outside 0 to 1 falls back to 0.2; for example, 1.5 becomes 0.2,
                // while 0.6 is used as given.
                if (maskTransparent != null && maskTransparent in 0.0..1.0) {
                    maskView.alpha = maskTransparent
                } else {
                    maskView.alpha = 0.2f
                }
            } else {
                // With no sentence, the texts and mask are reset to defaults so a recycled holder
                // drops the previous sentence. The placeholder loads through Glide only on Wifi.
                val isWifi = NetworkUtils2.isWifi(coverImage.context)
                if (isWifi) {
                    Glide.with(coverImage.context).load(R.drawable.img_placeholder)
                        .placeholder(R.drawable.img_placeholder)
                        .error(R.drawable.img_placeholder)
                        .override(screenWidth, coverHeight).into(coverImage)
                } else {
                    Glide.with(coverImage.context).clear(coverImage)
                    coverImage.setImageResource(R.drawable.img_placeholder)
                }

                // Visibility goes back to VISIBLE so that a holder which hid the subheading for an
                // earlier sentence shows it again, even though the text is empty.
                subheadingText.visibility = View.VISIBLE
                sentenceText.text = ""
                subheadingText.text = ""
                maskView.setBackgroundColor(ColorUtils.getColor(R.color.colorBlack))
                maskView.alpha = 0.2f
            }
        }
    }

    interface SentenceClickListener {

        fun onSentenceClick(sentence: SentenceBean?)

        fun onSentenceLongClick(sentence: SentenceBean?)
    }

}
