/*
 * Describes what a placeholder page shows when there is no content. checkEmpty picks one state in
 * a fixed order: no network first; then, when login is not required or the session is valid, the
 * load outcome; otherwise a login prompt. Each branch sets tipString, buttonString and image
 * alongside the type it returns.
 */
package tech.quamerel.judourili.model

import androidx.annotation.Keep
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * 内容为空或网络出现问题时页面显示的实体类
 */
@Keep
class EmptyBean(needLogin: Boolean = false) {

    companion object {
        const val EMPTY_FAILED = 0
        const val EMPTY_NOT_LOGIN = 1
        const val EMPTY_BAD_NETWORK = 2
        const val EMPTY_NO_CONTENT = 3
    }

    var inScreenshot = false
    var clearBackground = false

    var tipString: String? = null
    var buttonString: String? = null
    var image: Int? = null
    var height: Int? = null
    var type = EMPTY_FAILED

    /**
     * When false, the login check is skipped and the load outcome decides the state.
     */
    private var needLogin = needLogin
    /**
     * Defaults for the no-content state; set these before checkEmpty to change its text and image.
     */
    var noContentTipString: String = StringUtils.getString(R.string.placeholder_no_data)
    var noContentImage: Int = R.drawable.ic_placeholder_default

    fun checkEmpty(loadState: Boolean) {
        type =  when {
            !NetworkUtils.isConnected() -> {
                tipString = StringUtils.getString(R.string.placeholder_network)
                buttonString = StringUtils.getString(R.string.try_to_refresh)
                image = R.drawable.ic_placeholder_bad_network
                EMPTY_BAD_NETWORK
            }
            !needLogin || UserSessionUtil.isSessionValid() -> {
                // A false loadState means there was nothing to show; true selects the failure tip
                // with a refresh button, so being connected with needLogin false and loadState
                // true gives EMPTY_FAILED.
                if (!loadState) {
                    tipString = noContentTipString
                    // Clears any button left by an earlier call.
                    buttonString = null
                    image = noContentImage
                    EMPTY_NO_CONTENT
                } else {
                    tipString = StringUtils.getString(R.string.placeholder_failed)
                    buttonString = StringUtils.getString(R.string.try_to_refresh)
                    image = R.drawable.ic_placeholder_default
                    EMPTY_FAILED
                }
            }
            else -> {
                tipString = StringUtils.getString(R.string.placeholder_need_login)
                buttonString = StringUtils.getString(R.string.click_to_login)
                image = R.drawable.ic_placeholder_sentence
                EMPTY_NOT_LOGIN
            }
        }
    }
}
