/*
 * Holds today's date as year, month (1–12), day and weekday (1 = Monday through 7 = Sunday). The
 * fields are filled at construction, and updateDate refreshes them, reporting whether the calendar
 * day changed. buildDates steps backwards from a given date and produces one HomeBean per earlier
 * day. A shared instance is available from getInstance.
 */
package tech.quamerel.judourili.util

import tech.quamerel.judourili.model.HomeBean
import java.util.Calendar
import java.util.Date

class HomeDateUtil {
    /**
     * The setter is private, so only the constructor and updateDate change these fields.
     */
    var year: Int = -1
        private set

    var month: Int = -1
        private set

    var day: Int = -1
        private set

    var weekDay: Int = -1
        private set

    private var today: Date? = null

    /**
     * Returns true and refreshes every field only when the current year, month or day differs from
     * the stored one, for example after midnight. On the same day it returns false and changes
     * nothing.
     */
    fun updateDate(): Boolean {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1 // 月份从 0 开始，需要加 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        if (this.day != day || this.month != month || this.year != year) {
            this.year = year
            this.month = month
            this.day = day
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Subtracting 1 gives Sunday 0,
            // which is remapped to 7 below.
            this.weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1 // 星期日为一周的第一天，需要减 1
            this.today = Date(DateUtil.getTodayTime())
            if (this.weekDay == 0) this.weekDay = 7
            return true
        }
        return false
    }

    init {
        val calendar = Calendar.getInstance()
        this.year = calendar.get(Calendar.YEAR)
        this.month = calendar.get(Calendar.MONTH) + 1 // 月份从 0 开始，需要加 1
        this.day = calendar.get(Calendar.DAY_OF_MONTH)
        this.weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 1 // 星期日为一周的第一天，需要减 1
        this.today = Date(DateUtil.getTodayTime())

        if (this.weekDay == 0) this.weekDay = 7
    }

    companion object {
        /**
         * 实例
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HomeDateUtil()
        }

        /**
         * The start date itself is excluded, and a size of zero or less returns an empty list. For
         * example, with size 2 from 2023-01-02 and weekday 1, the list holds 2023-01-01 with
         * weekday 7, then December 2022 with the day count LunarUtil.getDaysInMonth gives for it
         * and weekday 6.
         */
        fun buildDates(size: Int, startYear: Int, startMonth: Int, startDay: Int, startWeekDay: Int): List<HomeBean> {
            val result = arrayListOf<HomeBean>()
            var year = startYear
            var month = startMonth
            var day = startDay
            var weekDay = startWeekDay
            for (i in 0 until size) {
                --day
                if (day <= 0) {
                    --month
                    if (month <= 0) {
                        --year
                        month = 12
                    }
                    // After stepping into the previous month, the day becomes that month's last
                    // day.
                    day = LunarUtil.getDaysInMonth(year, month)
                }
                --weekDay
                if (weekDay <= 0) {
                    weekDay = 7
                }
                result.add(HomeBean(year, month, day, weekDay))
            }
            return result
        }

        fun getInstance(): HomeDateUtil {
            return instance
        }
    }
}
