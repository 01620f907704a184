/*
 * Builds a share card showing today's date, lunar calendar fields and weekday beside a cover
 * image, with a text area and a seek bar that sets the cover's mask opacity. The constructor
 * inflates the layout, caches its views, sets the text area's minimum height and fills the date
 * fields once. setConfigureBean hands one configuration object to the cover and text views and
 * applies every style, while the other overrides each forward a single base-class hook to the
 * matching update. The seek bar listener and several overrides read mConfigureBean with !!, so
 * they need it to be set first.
 */
package tech.quamerel.judourili.ui.share.template

import android.content.Context
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.ScreenUtils
import kotlin.math.max
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.HomeBean
import tech.quamerel.judourili.model.ShareConfigureBean
import tech.quamerel.judourili.ui.share.ShareImageView
import tech.quamerel.judourili.ui.share.ShareTemplateBaseView
import tech.quamerel.judourili.ui.share.ShareTextContentView
import tech.quamerel.judourili.util.HomeDateUtil

class ShareTemplateOneView @JvmOverloads constructor(context: Context) : ShareTemplateBaseView(context) {
    private lateinit var dateWhiteView: TextView
    private lateinit var dateBlackView: TextView
    private lateinit var lunarYearView: TextView
    private lateinit var lunarMonthView: TextView
    private lateinit var lunarGanzhiView: TextView
    private lateinit var weekView: TextView
    private lateinit var coverImageView: ShareImageView
    private lateinit var textContentView: ShareTextContentView
    private lateinit var maskSeekBar: SeekBar
    private lateinit var homeBean: HomeBean
    /**
     * Last mask opacity applied, as a fraction; it starts at 0, so a first progress of 0 makes no
     * update.
     */
    private var maskAlpha: Float = 0F

    init {
        val view = View.inflate(context, R.layout.layout_share_template_one_view, this)
        dateWhiteView = view.findViewById(R.id.tv_share_date_white)
        dateBlackView = view.findViewById(R.id.tv_share_date_black)
        lunarYearView = view.findViewById(R.id.tv_share_template_one_lunar_year)
        lunarMonthView = view.findViewById(R.id.tv_share_template_one_lunar_month)
        lunarGanzhiView = view.findViewById(R.id.tv_share_template_one_lunar_ganzhi)
        weekView = view.findViewById(R.id.tv_share_template_one_week)
        coverImageView = view.findViewById(R.id.iv_share_template_one_cover)
        textContentView = view.findViewById(R.id.ll_share_template_one_text)
        maskSeekBar = view.findViewById(R.id.sb_share_mask_alpha)

        // The text area is at least two thirds of the reference size, less its vertical margins
        val imageHeight = ScreenUtils.getAppScreenWidth() * 0.6666666666666666
        val layoutParams = textContentView.layoutParams as ConstraintLayout.LayoutParams
        // Clamped at zero so margins larger than the height never give a negative minimum. If
        // ScreenUtils.getAppScreenWidth() is 900, the height is 600; margins of 40 and 40 leave 520.
        textContentView.setMinContentHeight(max(0, (imageHeight - layoutParams.topMargin - layoutParams.bottomMargin).toInt()))

        // Date values are read once here, and the date views get no other text afterwards, so the
        // card keeps the date current at construction.
        homeBean = HomeBean(HomeDateUtil.getInstance().year, HomeDateUtil.getInstance().month, HomeDateUtil.getInstance().day, HomeDateUtil.getInstance().weekDay)
        dateWhiteView.text = homeBean.dateString
        dateBlackView.text = homeBean.dateString
        lunarMonthView.text = homeBean.lunarMonthString
        lunarGanzhiView.text = homeBean.lunarGanzhiString
        lunarYearView.text = homeBean.lunarYearString
        weekView.text = homeBean.yearMonthWeekString

        maskSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is in hundredths of full opacity: progress 35 gives 0.35.
                val floatProgress = (progress / 100F)
                // Repeated values are skipped, so setting the same progress again does not call
                // updateMaskAlpha a second time.
                if (maskAlpha != floatProgress) {
                    maskAlpha = floatProgress
                    // The value is written to the configuration first; it is the same object given
                    // to coverImageView in setConfigureBean.
                    mConfigureBean!!.picMaskAlpha = maskAlpha
                    coverImageView.updateMaskAlpha()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })
    }

    /**
     * Only the six date and lunar views are set here; the text area's typefaces go through its own
     * update calls.
     */
    private fun applyTypefaces() {
        lunarYearView.typeface = mConfigureBean!!.currentTypeFace()
        lunarMonthView.typeface = mConfigureBean!!.currentTypeFace()
        lunarGanzhiView.typeface = mConfigureBean!!.currentTypeFace()
        weekView.typeface = mConfigureBean!!.currentTypeFace()
        dateWhiteView.typeface = mConfigureBean!!.currentTypeFace()
        dateBlackView.typeface = mConfigureBean!!.currentTypeFace()
    }

    override fun refreshTextContent() {
        super.refreshTextContent()
        textContentView.updateContentAlignment()
    }

    /**
     * The seek bar is removed from layout along with the mask, and showMask makes it visible
     * again.
     */
    override fun hideMask() {
        super.hideMask()
        maskSeekBar.visibility = View.GONE
    }

    override fun onResumeContent() {
        super.onResumeContent()
        textContentView.updateAuthorText()
    }

    override fun refreshCoverAndMask() {
        super.refreshCoverAndMask()
        coverImageView.loadCover()
        // Fractional alphas are scaled to the seek bar's integer range: a max of 0.8 gives 80 and
        // an alpha of 0.5 gives 50. The max is set before the progress, since SeekBar clamps
        // progress to the current max.
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
    }

    override fun onStartContent() {
        super.onStartContent()
        textContentView.updateContentTextSize()
        textContentView.updateAuthorTextSize()
    }

    override fun onEndContent() {
        super.onEndContent()
        textContentView.updateContentLineSpacing()
    }

    /**
     * Calling super first stores mConfigureBean before the !! reads below. Unlike the
     * single-aspect hooks, this applies every content and author style plus the cover, mask range
     * and date typefaces at once.
     */
    override fun setConfigureBean(configure: ShareConfigureBean) {
        super.setConfigureBean(configure)
        coverImageView.setConfigureBean(mConfigureBean!!)
        coverImageView.loadCover()
        maskSeekBar.max = (mConfigureBean!!.picMaskMaxAlpha * 100).toInt()
        maskSeekBar.progress = (mConfigureBean!!.picMaskAlpha * 100).toInt()
        textContentView.setConfigureBean(mConfigureBean!!)
        textContentView.updateContentTextSize()
        textContentView.updateContentTypeface()
        textContentView.updateContentLineSpacing()
        textContentView.applyContentColor()
        textContentView.updateContentAlignment()
        textContentView.updateAuthorTextSize()
        textContentView.updateAuthorTypeface()
        textContentView.applyAuthorColor()
        textContentView.updateAuthorText()
        applyTypefaces()
    }

    /**
     * Typeface hook: refreshes both text-area typefaces and the date and lunar views.
     */
    override fun onBindContent() {
        super.onBindContent()
        textContentView.updateContentTypeface()
        textContentView.updateAuthorTypeface()
        applyTypefaces()
    }

    override fun showMask() {
        super.showMask()
        maskSeekBar.visibility = View.VISIBLE
    }
}
