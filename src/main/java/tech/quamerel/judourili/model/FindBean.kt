/*
 * Gson model for one discovery feed card, plus fields filled locally. handleData first normalizes
 * metadata, then maps cardable_type and template_id to a cardType constant and a localized title.
 * computeDateString calls getYearMonthDay to split the timestamp, which is in seconds, into
 * calendar fields. It then builds a week label, and a relative or absolute date label measured
 * against HomeDateUtil's current day. No code here sets the ad size or GMNativeAd fields.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.StringUtils
import com.bytedance.msdk.api.v2.ad.nativeAd.GMNativeAd
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import kotlin.math.floor
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.HomeDateUtil
import tech.quamerel.judourili.util.LunarUtil

@Keep
class FindBean {
    /**
     * These are the values cardType can take; handleData only sets the 10x ones, and 0
     * (FIND_TYPE_INVALID) is the default.
     */
    companion object {
        const val FIND_TYPE_INVALID = 0      //无效卡片
        const val FIND_TYPE_HEADER = 1       //头
        const val FIND_TYPE_PUSH = 2         //推送卡片
        const val FIND_TYPE_AD = 3           //广告

        const val FIND_TYPE_SENTENCE_1 = 101     //大字句
        const val FIND_TYPE_POST_1 = 102         //大海报
        const val FIND_TYPE_POEM_1 = 103         //诗词卡
        const val FIND_TYPE_SUBJECT_1 = 104      //话题
        const val FIND_TYPE_BUZZWORD_1 = 105     //热词卡
    }

    @Expose
    @SerializedName("id")
    var id: Long? = null

    @Expose
    @SerializedName("date")
    var date: Long? = null

    @Expose
    @SerializedName("scheme_url")
    var schemeUrl: String? = null

    //sentence, poem, buzzword, subject, post
    @Expose
    @SerializedName("cardable_type")
    var cardableType: String? = null

    @Expose
    @SerializedName("template_id")
    var templateId: Int? = null

    @Expose
    @SerializedName("more_scheme_url")
    var moreSchemeUrl: String? = null

    @Expose
    @SerializedName("metadata")
    var metadata: FindMetaData? = null

    /**
     * year, month, day and week stay null until getYearMonthDay runs with a positive date.
     */
    var year: Int? = null

    var month: Int? = null

    var day: Int? = null

    var week: Int? = null

    var cardType: Int = 0

    var titleString: String? = null

    var adWidth: Int = 0

    var adHeight: Int = 0

    var dateString: String? = null

    var weekString: String? = null

    var gmNativeAd: GMNativeAd? = null

    /**
     * date is in seconds, so it is scaled to milliseconds; month is shifted to 1–12 and week to
     * 0–6 with Sunday as 0, so a Monday gives 1.
     */
    fun getYearMonthDay() {
        if (date != null && date!! > 0) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = date!! * 1000
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH) + 1
            day = calendar.get(Calendar.DAY_OF_MONTH)
            week = calendar.get(Calendar.DAY_OF_WEEK) - 1
        }
    }

    fun computeDateString() {
        getYearMonthDay()
        // A null or non-positive date leaves both labels unset.
        if (year == null || month == null || day == null || week == null) return
        weekString = LunarUtil.getWeek(week!!)
        dateString = if (year == HomeDateUtil.getInstance().year
                && month == HomeDateUtil.getInstance().month
                && day == HomeDateUtil.getInstance().day) {
            StringUtils.getString(R.string.find_date_today)
        } else {
            // Counts whole days elapsed, floored: a date 2.4 days ago gives 2 and a suffix label,
            // and one 30 hours ahead gives -2. A distance of 0 on a day other than today falls
            // through to the month-day label.
            val distance = floor((System.currentTimeMillis() - date!! * 1000) / (1000 * 60 * 60 * 24.toDouble())).toInt()
            if (distance == -1) {
                StringUtils.getString(R.string.find_date_tomorrow)
            } else if (1 <= distance && 3 >= distance) {
                "$distance${StringUtils.getString(R.string.find_date_suffix)}"
            } else {
                // The year is shown only when it differs from the current year.
                if (year == HomeDateUtil.getInstance().year) {
                    "$month${StringUtils.getString(R.string.month)}$day${StringUtils.getString(R.string.day)}"
                } else {
                    "$year${StringUtils.getString(R.string.year)}$month${StringUtils.getString(R.string.month)}$day${StringUtils.getString(R.string.day)}"
                }
            }
        }
    }

    /**
     * Only templateId 1 sets cardType, so other templates keep the prior value (FIND_TYPE_INVALID
     * by default) but still get the title. An unknown or null cardableType changes neither field.
     */
    fun handleData(): FindBean {
        // Metadata is normalized first, so calling handleData twice reprocesses subtitle.
        metadata?.handleData()
        when (cardableType) {
            "sentence" -> {
                when (templateId) {
                    1 -> {
                        cardType = FIND_TYPE_SENTENCE_1
                    }
                }
                titleString = StringUtils.getString(R.string.find_sentence_title)
            }
            "post" -> {
                when (templateId) {
                    1 -> {
                        cardType = FIND_TYPE_POST_1
                    }
                }
                titleString = StringUtils.getString(R.string.find_post_title)
            }
            "poem" -> {
                when (templateId) {
                    1 -> {
                        cardType = FIND_TYPE_POEM_1
                    }
                }
                titleString = StringUtils.getString(R.string.find_poem_title)
            }
            "buzzword" -> {
                when (templateId) {
                    1 -> {
                        cardType = FIND_TYPE_BUZZWORD_1
                    }
                }
                titleString = StringUtils.getString(R.string.find_buzzword_title)
            }
            "subject" -> {
                when (templateId) {
                    1 -> {
                        cardType = FIND_TYPE_SUBJECT_1
                    }
                }
                titleString = StringUtils.getString(R.string.find_subject_title)
            }
        }
        return this
    }
}
