/*
 * Sends a one-tap login request straight to a manual screen: PhoneBindActivity when bindMode is
 * set, LoginActivity otherwise, and does nothing more.
 */
package tech.quamerel.judourili.ui.auth

import android.app.Activity

/**
 * One-tap phone number authentication. No operator number-auth SDK is built into the app, so the
 * one-tap page is never available and the manual screen opens instead: phone binding when
 * [bindMode] is set, the login screen otherwise.
 */
class QuickLoginController(private val bindMode: Boolean) {
    fun initAuthHelper(activity: Activity) {
        if (bindMode) {
            PhoneBindActivity.startActivity(activity, 0)
        } else {
            LoginActivity.startActivity(activity)
        }
    }
}
