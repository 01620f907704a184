/*
 * Builds one day's display strings through LunarUtil from the year, month, day and weekday, all
 * computed once at construction. Changing year, month or day afterwards leaves every derived
 * string stale.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

import com.blankj.utilcode.util.StringUtils

import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.LunarUtil

@Keep
class HomeBean(var year: Int = 0,
               var month: Int = 0,
               var day: Int = 0,
               weekDay: Int = 0) {
    val lunar = LunarUtil.getLunar(year, month, day)
    val weekString = LunarUtil.getWeek(weekDay)
    val dateString = String.format("%02d", day)
    val lunarMonthString = lunar.lunarMonthString + lunar.lunarDayString
    val lunarGanzhiString = lunar.monthGanzhi + StringUtils.getString(R.string.month) +
            lunar.dayGanzhi + StringUtils.getString(R.string.day)
    val lunarYearString = lunar.yearGanzhi + lunar.zodiacString
    /**
     * For year 987 and month 3 this gives "0987.03 " followed by the week string.
     */
    val yearMonthWeekString = String.format("%04d", year) + "." + String.format("%02d", month) +
            " " + weekString

    var sentence: SentenceBean? = null
    var isAD: Boolean = false
    var adBean: ADBean? = null
}
