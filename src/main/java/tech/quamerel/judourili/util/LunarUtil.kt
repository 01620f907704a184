/*
 * Converts a Gregorian date by counting days from 1900-01-31, then walking them off one lunar year
 * at a time and then one lunar month at a time, using the per-year bit table; what is left is the
 * day. The month, day, sexagenary and zodiac strings are then built by indexing the character
 * constants with those numbers.
 */
package tech.quamerel.judourili.util

import java.util.Calendar
import java.util.TimeZone
import tech.quamerel.judourili.model.LunarBean

/**
 * Gregorian to Chinese lunar calendar conversion for 1900-01-31 to 2100, plus week names.
 */
object LunarUtil {

    /**
     * One entry per lunar year from 1900: bits 15..4 are months 1..12 (set = 30 days, else 29),
     * bits 3..0 the leap month (0 = none), bit 16 set when the leap month has 30 days.
     */
    private val LUNAR_INFO = intArrayOf(
        0x04bd8,0x04ae0,0x0a570,0x054d5,0x0d260,0x0d950,0x16554,0x056a0,0x09ad0,0x055d2,
        0x04ae0,0x0a5b6,0x0a4d0,0x0d250,0x1d255,0x0b540,0x0d6a0,0x18da3,0x095b0,0x14977,
        0x04970,0x0a4b0,0x1b0b6,0x06a50,0x06d40,0x1ab54,0x02b60,0x09570,0x052f2,0x04970,
        0x06566,0x0d4a0,0x0ea50,0x16a95,0x05ad0,0x02b60,0x186e3,0x092e0,0x1c8d7,0x0c950,
        0x0d4a0,0x1d8a6,0x0b550,0x056a0,0x1a5b4,0x025d0,0x092d0,0x0d2b2,0x0a950,0x0b557,
        0x06ca0,0x0b550,0x15355,0x04db0,0x025b0,0x18573,0x052b0,0x0a9a8,0x0e950,0x06aa0,
        0x0aea6,0x0ab50,0x04b60,0x0aae4,0x0a570,0x05260,0x0f263,0x0d950,0x05b57,0x056a0,
        0x096d0,0x04dd5,0x04ad0,0x0a4d0,0x0d4d4,0x0d250,0x0d558,0x0b540,0x0b6a0,0x195a6,
        0x095b0,0x049b0,0x0a974,0x0a4b0,0x0b27a,0x06a50,0x06d40,0x1ad47,0x0ab60,0x09570,
        0x04af5,0x04970,0x064b0,0x074a3,0x0ea50,0x06b58,0x05ac0,0x0ab60,0x096e5,0x092e0,
        0x0c960,0x0d954,0x0d4a0,0x0da50,0x07552,0x056a0,0x0abb7,0x025d0,0x092d0,0x0cab5,
        0x0a950,0x0b4a0,0x0bca4,0x0ad50,0x055d9,0x04ba0,0x0a5b0,0x15176,0x05270,0x0a930,
        0x07954,0x06aa0,0x0ad50,0x05b52,0x04b60,0x0a6e6,0x0a4f0,0x05260,0x0ea65,0x0d520,
        0x0daa0,0x076a3,0x096d0,0x04afb,0x04ad0,0x0a4d0,0x1d0b6,0x0d250,0x0d520,0x0dd45,
        0x0b5a0,0x056d0,0x055b2,0x049b0,0x0a577,0x0a4b0,0x0aa50,0x1b255,0x06d20,0x0ada0,
        0x14b63,0x09370,0x049f8,0x04970,0x064b0,0x168a6,0x0ea50,0x06b20,0x1a6c4,0x0aae0,
        0x092e0,0x0d2e3,0x0c960,0x0d557,0x0d4a0,0x0da50,0x05d55,0x056a0,0x0a6d0,0x055d4,
        0x092d0,0x0a9b8,0x0a950,0x0b4a0,0x0b6a6,0x0ad50,0x055a0,0x0aba4,0x0a5b0,0x052b0,
        0x0b273,0x06930,0x07337,0x06aa0,0x0ad50,0x14b55,0x04b60,0x0a570,0x054e4,0x0d160,
        0x0e968,0x0d520,0x0daa0,0x16aa6,0x056d0,0x04ae0,0x0a9d4,0x0a2d0,0x0d150,0x0f252,
        0x0d520
    )

    /**
     * The position of a character in these strings is its index in the ten- or twelve-step cycle;
     * ganzhi takes one from each.
     */
    private const val STEMS = "甲乙丙丁戊己庚辛壬癸"
    private const val BRANCHES = "子丑寅卯辰巳午未申酉戌亥"
    private const val ZODIACS = "鼠牛虎兔龙蛇马羊猴鸡狗猪"
    private val MONTH_NAMES = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val DAY_TENS = arrayOf("初", "十", "廿", "三")
    private val DAY_UNITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
    private val WEEK_NAMES = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    /**
     * The low four bits hold the number of the month the leap month follows, or 0 when the year
     * has none.
     */
    private fun leapMonth(year: Int) = LUNAR_INFO[year - 1900] and 0xf

    /**
     * A year without a leap month gets 0 leap days, whatever bit 16 holds.
     */
    private fun leapDays(year: Int) =
        if (leapMonth(year) == 0) 0 else if (LUNAR_INFO[year - 1900] and 0x10000 != 0) 30 else 29

    /**
     * Month 1 tests 0x10000 shr 1 = 0x8000 (bit 15) and month 12 tests 0x10 (bit 4); month 0 would
     * test bit 16, the leap-size bit.
     */
    private fun monthDays(year: Int, month: Int) =
        if (LUNAR_INFO[year - 1900] and (0x10000 shr month) != 0) 30 else 29

    /**
     * Twelve months of 29 or 30 days plus 0, 29 or 30 leap days, so a year has between 348 and 390
     * days.
     */
    private fun yearDays(year: Int): Int {
        var days = leapDays(year)
        for (month in 1..12) days += monthDays(year, month)
        return days
    }

    /**
     * One index drives both cycles: 0 gives 甲子 and 59 gives 癸亥, and since 60 is the least common
     * multiple of 10 and 12, indexes 0..59 cover every pair once.
     */
    private fun ganzhi(index: Int) = "${STEMS[index % 10]}${BRANCHES[index % 12]}"

    /**
     * Converts a Gregorian date (month 1..12) from 1900-01-31 to the end of lunar year 2100.
     */
    fun getLunar(year: Int, month: Int, day: Int): LunarBean {
        // UTC has no daylight saving, so every day is exactly 86400000 ms and the division below
        // gives whole days.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear() zeroes the time-of-day fields, so both instants fall at midnight.
        calendar.clear()
        calendar.set(1900, Calendar.JANUARY, 31)
        val base = calendar.timeInMillis
        // Calendar is lenient by default, so an out-of-range month or day rolls over instead of
        // throwing; month 13 becomes January of the next year.
        calendar.set(year, month - 1, day)
        // Days since the base date: 1900-02-01 gives 1.
        var offset = ((calendar.timeInMillis - base) / 86400000L).toInt()
        // Dates outside the table, such as the 0-0-0 of an ad item's HomeBean, get an empty bean.
        if (offset < 0) return LunarBean()
        // 1900-01-31 was a 甲辰 day, number 40 of the sixty-day cycle.
        val dayCycle = (offset + 40) % 60

        var lunarYear = 1900
        // When this loop ends, offset is below yearDays(lunarYear), so the month loop below always
        // breaks within that year.
        while (offset >= yearDays(lunarYear)) {
            offset -= yearDays(lunarYear)
            lunarYear++
            if (lunarYear > 2100) return LunarBean()
        }
        val leap = leapMonth(lunarYear)
        var lunarMonth = 1
        var isLeap = false
        // Months are walked in order. When the month just passed is the leap month, the next step
        // is its leap twin with the same number; with leap 4 the walk goes 1, 2, 3, 4, leap 4, 5
        // and on.
        while (true) {
            val days = if (isLeap) leapDays(lunarYear) else monthDays(lunarYear, lunarMonth)
            if (offset < days) break
            offset -= days
            if (!isLeap && leap == lunarMonth) {
                isLeap = true
            } else {
                isLeap = false
                lunarMonth++
            }
        }
        // offset counts from 0, so the day number is one more.
        val lunarDay = offset + 1
        // The cycle is 0 whenever year − 4 is a multiple of 60: 1984 gives (1984 − 4) % 60 = 0,
        // that is 甲子 and 鼠. lunarYear is at least 1900, so the index is never negative.
        val yearCycle = (lunarYear - 4) % 60

        val bean = LunarBean()
        bean.lunarYear = lunarYear
        bean.lunarMonth = lunarMonth
        bean.lunarDay = lunarDay
        bean.leap = isLeap
        // A leap month gets the 闰 prefix, so leap month 4 gives 闰四月.
        bean.lunarMonthString = (if (isLeap) "闰" else "") + MONTH_NAMES[lunarMonth - 1] + "月"
        // Other days join a tens word to a unit: 1 gives 初一, 15 gives 十五 and 21 gives 廿一. Without
        // the three fixed cases, 10 would come out as 十十.
        bean.lunarDayString = when (lunarDay) {
            10 -> "初十"
            20 -> "二十"
            30 -> "三十"
            else -> DAY_TENS[lunarDay / 10] + DAY_UNITS[(lunarDay - 1) % 10]
        }
        bean.yearGanzhi = ganzhi(yearCycle)
        // The first month of a year whose stem is 甲 or 己 is 丙寅; each month steps both cycles by one.
        bean.monthGanzhi = "${STEMS[(yearCycle % 10 * 2 + lunarMonth + 1) % 10]}${BRANCHES[(lunarMonth + 1) % 12]}"
        bean.dayGanzhi = ganzhi(dayCycle)
        // The zodiac animal follows the branch of the year cycle.
        bean.zodiacString = ZODIACS[yearCycle % 12] + "年"
        return bean
    }

    /**
     * weekDay runs 1 (Monday) to 7 (Sunday); 0 is Sunday as well.
     */
    fun getWeek(weekDay: Int): String = WEEK_NAMES[weekDay % 7]

    /**
     * Days in a Gregorian month, month 1..12.
     */
    fun getDaysInMonth(year: Int, month: Int): Int = when (month) {
        // && binds tighter than ||, so 1900 gets 28 days and 2000 gets 29; any month outside 1..12
        // falls to the else branch and gets 31.
        2 -> if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) 29 else 28
        4, 6, 9, 11 -> 30
        else -> 31
    }
}
