/*
 * Declares callbacks for subject, attend, retry and more taps.
 */
package tech.quamerel.judourili.ui.main.find

/**
 * 发现页面交互监听事件
 *
 */
interface FindActionListener {
    fun onSubjectClick(subject: String?)
    fun onAttendClick()
    fun onRetry()
    fun onMoreClick()
}
