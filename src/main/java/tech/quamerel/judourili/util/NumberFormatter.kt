/*
 * Turns integers into display strings: zero-padded fixed-width numbers, and abbreviated counts
 * that use a k suffix for thousands and a w suffix for ten-thousands. Both are stateless companion
 * functions built on String.format.
 */
package tech.quamerel.judourili.util

/**
 * 数字格式化工具类
 *
 * 用于统一处理各类数字的格式化输出
 */
class NumberFormatter {

    companion object {

        /**
         * 将整数格式化为定长字符串，不足位数用0填充
         *
         * @param value 要格式化的数值
         * @param width 目标字符串长度
         * @return 格式化后的数值字符串，如 format(5, 2) -> "05"
         */
        fun formatWithPadding(value: Int, width: Int): String {
            // The width is only a minimum, so format(123, 2) gives "123". A negative value keeps
            // its sign inside the width, so format(-5, 4) gives "-005".
            return String.format("%0${width}d", value)
        }

        /**
         * 格式化计数显示
         *
         * 规则：
         * - 0 或 null：显示空字符串
         * - < 1000：显示原始数值
         * - 1000 ~ 9999：显示为 "X.Yk" 格式（千）
         * - >= 10000：显示为 "X.Yw" 格式（万）
         *
         * @param count 计数数值
         * @return 格式化后的字符串
         */
        fun formatCount(count: Int?): String {
            if (count == null || count == 0) {
                return ""
            }

            return when {
                count < 1000 -> {
                    String.format("%d", count)
                }
                count < 10000 -> {
                    // The first digit becomes the integer part and the second digit the tenth, so
                    // the value is truncated, not rounded: 2345 gives "2.3k", 1999 gives "1.9k",
                    // and 1050 gives "1.0k", which is trimmed to "1k".
                    val formatted = String.format("%d", count)
                    val integerPart = formatted.substring(0, 1)
                    val decimalPart = formatted.substring(1, 2)
                    val result = String.format("%s.%sk", integerPart, decimalPart)
                    // 去除 .0
                    if (result.contains(".0")) {
                        result.replace(".0", "")
                    } else {
                        result
                    }
                }
                else -> {
                    val formatted = String.format("%d", count)
                    // Everything before the last four digits is the integer part, and only the
                    // first of those four digits is kept: 123456 gives "12.3w", and 100000 gives
                    // "10.0w", which is trimmed to "10w".
                    val integerPart = formatted.substring(0, formatted.length - 4)
                    val decimalPart = formatted.substring(formatted.length - 4, formatted.length - 3)
                    val result = String.format("%s.%sw", integerPart, decimalPart)
                    if (result.contains(".0")) {
                        result.replace(".0", "")
                    } else {
                        result
                    }
                }
            }
        }
    }
}
