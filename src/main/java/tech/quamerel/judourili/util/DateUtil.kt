/*
 * Turns second-based epoch timestamps and ISO-like strings into display text and dates, using the
 * default locale and time zone; no state is kept between calls. Seconds are multiplied by 1000
 * before they reach Calendar or SimpleDateFormat, which work in milliseconds. formatTime wraps a
 * nullable seconds value in a Calendar and hands it to formatRelativeTime, which chooses either a
 * relative phrase or an absolute date. Labels such as units and prefixes come from string
 * resources through StringUtils.
 */
package tech.quamerel.judourili.util

import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtil {

    companion object {

        @Throws(ParseException::class)
        fun parseDate(date: String): Date {
            // The pattern has no zone or fraction, so the text is read as local time, and a string
            // that does not match throws ParseException.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            return dateFormat.parse(date)
        }

        fun formatExpireTime(expireTime: Long): String {
            // The resource strings are joined into the pattern without quotes, so any letters in
            // them that SimpleDateFormat treats as pattern fields would be formatted as fields.
            val simpleDateFormat = SimpleDateFormat(
                StringUtils.getString(R.string.expire_prefix) + "yyyy" + StringUtils.getString(R.string.year) +
                        "MM" + StringUtils.getString(R.string.month) + "dd" + StringUtils.getString(R.string.day), Locale.getDefault()
            )
            return simpleDateFormat.format(expireTime * 1000)
        }

        fun formatShortDateTime(epochSeconds: Long): String {
            val calendar = Calendar.getInstance().apply {
                timeInMillis = epochSeconds * 1000
            }
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH) + 1
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            // Month and day are not padded while hour and minute are, so month 3, day 5 at 9:07
            // gives "3-5 09:07"; no year is shown.
            return String.format(
                "%d-%d %02d:%02d",
                month,
                day,
                hour,
                minute
            )
        }

        // 将当前时间的时分秒设置为23:59:59
        fun getTodayTime(): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.set(Calendar.HOUR_OF_DAY, 23)
            calendar.set(Calendar.MINUTE, 59)
            calendar.set(Calendar.SECOND, 59)
            calendar.set(Calendar.MILLISECOND, 59)
            // Formatting and parsing at second precision drops the milliseconds set above, so the
            // result is 23:59:59.000 local time today.
            val sdf = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
            val formattedDate = sdf.format(calendar.time) // 格式化成字符串
            val endOfDayDate = sdf.parse(formattedDate) // 解析字符串为 Date 对象
            return endOfDayDate!!.time
        }


        fun formatRelativeTime(calendar: Calendar, withTime: Boolean): String {
            val currentTimeMillis = System.currentTimeMillis() // 获取当前时间的毫秒值
            val timestampMillis = calendar.timeInMillis // 获取给定时间的毫秒值

            // Integer division truncates toward zero, so a time up to 999 ms in the future still
            // gives 0 and shows just_now. Later future times give a negative value and fall
            // through to the absolute date.
            val diffSeconds = (currentTimeMillis - timestampMillis) / 1000 // 计算与当前时间的差距（秒）
            return when {
                // 时间戳与当前时间在 59 秒以内，显示“刚刚”
                diffSeconds in 0..59 -> StringUtils.getString(R.string.just_now)
                // 时间戳与当前时间在一小时以内，显示几分钟前
                diffSeconds in 60..3599 -> {
                    // The ranges meet without gaps. For example, a difference of 150 s gives 150 /
                    // 60 = 2, and the result is "2" followed by the minutes_ago text; 3600 s moves
                    // to the hours branch as 1.
                    val minutes = diffSeconds / 60
                    String.format("%d%s", minutes, StringUtils.getString(R.string.minutes_ago))
                }
                // 时间戳与当前时间在一天以内，显示几小时前
                diffSeconds in 3600..86399 -> {
                    val hours = diffSeconds / 3600
                    String.format("%d%s", hours, StringUtils.getString(R.string.hours_ago))
                }
                // 其他情况显示日期（今年省略年份），withTime 时附带 HH:mm
                else -> {
                    // Past times of one day or more and all future times end here. Fields are
                    // zero-padded, so month 3, day 5 at 9:07 becomes "03/05 09:07" when the year
                    // matches.
                    val year = calendar.get(Calendar.YEAR)
                    val month = calendar.get(Calendar.MONTH) + 1 // Month is 0-based, so add 1
                    val day = calendar.get(Calendar.DAY_OF_MONTH)
                    if (withTime) {
                        val hour = calendar.get(Calendar.HOUR_OF_DAY)
                        val min = calendar.get(Calendar.MINUTE)
                        // The year is left out only when it equals HomeDateUtil.getInstance().year.
                        if (HomeDateUtil.getInstance().year == year) {
                            String.format(
                                "%02d/%02d %02d:%02d",
                                month,
                                day,
                                hour,
                                min
                            )
                        } else {
                            String.format(
                                "%04d/%02d/%02d %02d:%02d",
                                year,
                                month,
                                day,
                                hour,
                                min
                            )
                        }
                    } else {
                        // This is the same year test as the branch with time, giving "03/05" or
                        // "2023/03/05".
                        if (HomeDateUtil.getInstance().year == year) {
                            String.format("%02d/%02d", month, day)
                        } else {
                            String.format("%04d/%02d/%02d", year, month, day)
                        }
                    }
                }
            }
        }

        /**
         * 根据时间戳（秒）返回一个相对的时间，比如：
         * 与当前时间相差不到一分钟时返回“刚刚”
         * 相差不到一小时时返回 N分钟前
         * 相差不到一天时返回 N小时前
         * 否则返回 MM/dd HH:mm（非今年时带年份）
         * 如果withTime为false，返回的日期不带HH:mm
         *
         * @param timestamp 时间戳（秒为单位），为null时返回空字符串
         */
        fun formatTime(timestamp: Long?, withTime: Boolean = true): String {
            // A null timestamp returns an empty string without touching the clock. Otherwise the
            // seconds become milliseconds on a fresh Calendar.
            return if (timestamp == null) "" else {
                val calendar = Calendar.getInstance()
                calendar.apply {
                    timeInMillis = timestamp * 1000
                }
                formatRelativeTime(calendar, withTime)
            }
        }

        fun formatDate(expireTime: Long): String {
            // This is the same construction as formatExpireTime, but the resource text goes after
            // the day instead of before the year.
            val simpleDateFormat = SimpleDateFormat(
                "yyyy" + StringUtils.getString(R.string.year) +
                        "MM" + StringUtils.getString(R.string.month) + "dd" +
                        StringUtils.getString(R.string.day) + StringUtils.getString(R.string.expire_suffix),
                Locale.getDefault()
            )
            return simpleDateFormat.format(expireTime * 1000)
        }


    }
}
