/*
 * Checks user input strings against fixed regular expressions. Every method returns false for null
 * or empty input. Otherwise it uses Matcher.matches, which requires the whole string to match, not
 * just a substring.
 */
package tech.quamerel.judourili.util

import java.util.regex.Pattern

/**
 * 字符串模式验证工具类
 *
 * 用于验证各种字符串格式的规则检查
 */
class StringPatternChecker {

    companion object {

        /**
         * 判断字符串是否为单个中文字符
         */
        fun isChineseOnly(input: String?): Boolean {
            if (input.isNullOrEmpty()) {
                return false
            }
            val pattern = Pattern.compile("[\\u4e00-\\u9fa5]", Pattern.CASE_INSENSITIVE)
            // Because the class matches a single character, any string longer than one character
            // is rejected.
            return pattern.matcher(input).matches()
        }

        /**
         * 判断字符串是否为单个中文标点符号
         *
         * 匹配常见的中文标点符号（句号、问号、感叹号、引号、括号、省略号等）
         */
        fun containsChinesePunctuation(input: String?): Boolean {
            if (input.isNullOrEmpty()) {
                return false
            }
            val punctuationPattern = "[\\u3002|\\uff1f|\\uff01|\\uff0c|\\u3001|\\uff1b|\\uff1a|\\u201c|\\u201d|\\u2018|\\u2019|\\uff08|\\uff09|\\u300a|\\u300b|\\u3008|\\u3009|\\u3010|\\u3011|\\u300e|\\u300f|\\u300c|\\u300d|\\ufe43|\\ufe44|\\u3014|\\u3015|\\u2026|\\u2014|\\uff5e|\\ufe4f|\\uffe5]"
            val pattern = Pattern.compile(punctuationPattern, Pattern.CASE_INSENSITIVE)
            return pattern.matcher(input).matches()
        }

        /**
         * 判断字符串是否为4位数字
         */
        fun isFourDigitCode(input: String?): Boolean {
            if (input.isNullOrEmpty()) {
                return false
            }
            // Without the UNICODE_CHARACTER_CLASS flag, \d means ASCII 0-9: "1234" passes, while
            // "12345" and "12a4" fail.
            val pattern = Pattern.compile("^\\d{4}$", Pattern.CASE_INSENSITIVE)
            return pattern.matcher(input).matches()
        }

        /**
         * 判断字符串是否为以1开头的5到12位数字
         */
        fun isPhoneNumber(input: String?): Boolean {
            if (input.isNullOrEmpty()) {
                return false
            }
            // A leading 1 plus 4 to 11 more digits gives 5 to 12 digits in total: "10000" passes,
            // "01000" fails.
            val pattern = Pattern.compile("^[1][0-9]{4,11}$", Pattern.CASE_INSENSITIVE)
            return pattern.matcher(input).matches()
        }

        /**
         * 判断字符串是否为有效的密码格式
         *
         * 要求：6-20位，包含字母和数字混合
         */
        fun isValidPassword(input: String?): Boolean {
            if (input.isNullOrEmpty()) {
                return false
            }
            // The two lookaheads reject all-digit and all-letter strings, and only ASCII letters
            // and digits are allowed: "abc123" passes, while "abcdef" and "abc_12" fail.
            val pattern = Pattern.compile("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,20}$", Pattern.CASE_INSENSITIVE)
            return pattern.matcher(input).matches()
        }
    }
}
