/*
 * Holds a lunar date and its display parts; HomeBean joins the month, day, ganzhi and zodiac
 * strings for display.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep

@Keep
class LunarBean {
    var lunarYear: Int = 0
    var lunarMonth: Int = 0
    var lunarDay: Int = 0
    var leap: Boolean = false
    var lunarMonthString: String = ""
    var lunarDayString: String = ""
    var yearGanzhi: String = ""
    var monthGanzhi: String = ""
    var dayGanzhi: String = ""
    var zodiacString: String = ""

}
