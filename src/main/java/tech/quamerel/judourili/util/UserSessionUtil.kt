/*
 * Wraps the user-session values persisted in SPUtil, turning null strings into empty ones. It
 * groups those values into session checks, token rotation, bulk profile updates and logout.
 * Logged-in state comes from two stored values, the uid read by getLastLoginTime and the token, so
 * saveUser, saveToken and clearUserData all change what isSessionValid reports. The object keeps
 * no state of its own; every call goes back to SPUtil.
 */
package tech.quamerel.judourili.util

import android.provider.Settings
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.UserBean

object UserSessionUtil {

    fun getUuid() = SPUtil.getInstance().uuid ?: ""

    fun getDeviceId(): String {
        // Only a null cached value triggers the system lookup. A failed lookup is stored as an
        // empty string, so later calls return empty without retrying.
        var deviceId = SPUtil.getInstance().androidId
        if (deviceId == null) {
            try {
                deviceId = Settings.System.getString(
                    BaseApplication.context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            SPUtil.getInstance().androidId = deviceId ?: ""
        }
        return deviceId ?: ""
    }

    fun getMemberExpireTime() = SPUtil.getInstance().memberExpiredAt

    fun getAvatar() = SPUtil.getInstance().avatar ?: ""

    fun getDescription() = SPUtil.getInstance().description ?: ""

    fun getCreationCount() = SPUtil.getInstance().sentencesCount

    fun getGender() = SPUtil.getInstance().gender ?: ""

    fun getBirthday(): String {
        return SPUtil.getInstance().birthday ?: ""
    }

    fun getFavouritesCount() = SPUtil.getInstance().favouritesCount

    fun getProfileBanner(): String {
        return SPUtil.getInstance().profileBanner ?: ""
    }

    /**
     * Returns the stored alphaTester flag, but only while isSessionValid holds.
     */
    fun isMember(): Boolean {
        val isLoggedIn = isSessionValid()
        if (!isLoggedIn) {
            return false
        }
        return SPUtil.getInstance().alphaTester
    }

    fun isSessionValid(): Boolean {
        // Both conditions are needed: a nonzero uid and a non-empty token. clearUserData zeroes
        // both.
        val lastLoginTime = getLastLoginTime()
        val lastToken = getLastToken()
        val loggedIn = lastLoginTime != 0L && lastToken.isNotEmpty()
        return loggedIn
    }

    fun isBindPhone() = SPUtil.getInstance().member

    fun isBanned(): Boolean {
        return SPUtil.getInstance().bindPhone
    }

    fun canSimulateLogin() = SPUtil.getInstance().root

    fun hasBackupToken(): Boolean {
        return getBackupToken().isNotEmpty()
    }

    fun isYearMember() = SPUtil.getInstance().yearMember

    fun getMemberBadgeRes(isYearMember: Boolean): Int {
        return if (isYearMember) {
            R.drawable.ic_member_year_badge
        } else {
            R.drawable.ic_member_month_badge
        }
    }

    fun getMemberExpiredAt() = SPUtil.getInstance().nextTimeChangeNickname

    fun getPoints(): Int {
        return SPUtil.getInstance().points
    }

    fun getNickname(): String {
        return SPUtil.getInstance().nickname ?: ""
    }

    fun getBackupToken(): String {
        return SPUtil.getInstance().restoreToken ?: ""
    }

    fun restoreToken() {
        // Makes the backed-up token the active one when present and always clears the backup, so a
        // second call changes nothing. Example: with token B and backup A, restoreToken leaves
        // token A and no backup.
        val backupToken = getBackupToken()
        if (backupToken.isNotEmpty()) {
            SPUtil.getInstance().token = backupToken
        }
        SPUtil.getInstance().restoreToken = ""
    }

    fun saveToken(token: String) {
        // The current token moves to the backup slot before it is replaced, so restoreToken can
        // undo one switch. With no current token, the existing backup stays untouched.
        val lastToken = getLastToken()
        if (lastToken.isNotEmpty()) {
            SPUtil.getInstance().restoreToken = lastToken
        }
        SPUtil.getInstance().token = token
    }

    fun saveUser(user: UserBean) {
        // A field that is null in the bean leaves its stored value unchanged, so a partial bean
        // updates only what it carries.
        user.uid?.let { SPUtil.getInstance().uid = it }
        user.nickname?.let { SPUtil.getInstance().nickname = it }
        user.profileBanner?.let { SPUtil.getInstance().profileBanner = it }
        user.description?.let { SPUtil.getInstance().description = it }
        user.gender?.let { SPUtil.getInstance().gender = it }
        user.avatar?.let { SPUtil.getInstance().avatar = it }
        user.token?.let { SPUtil.getInstance().token = it }
        user.birthday?.let { SPUtil.getInstance().birthday = it }
        user.uuid?.let { SPUtil.getInstance().uuid = it }
        // let returns Unit after the assignment, so the elvis branch runs only when creationCount
        // is null. creationCount therefore wins over sentencesCount, and followingsCount wins over
        // subscriptionsCount below.
        user.creationCount?.let { SPUtil.getInstance().sentencesCount = it }
            ?: user.sentencesCount?.let { SPUtil.getInstance().sentencesCount = it }
        user.favouritesCount?.let { SPUtil.getInstance().favouritesCount = it }
        user.followingsCount?.let { SPUtil.getInstance().subscriptionsCount = it }
            ?: user.subscriptionsCount?.let { SPUtil.getInstance().subscriptionsCount = it }
        user.isBindPhone?.let { SPUtil.getInstance().bindPhone = it }
        user.isMember?.let { SPUtil.getInstance().member = it }
        user.isYearMember?.let { SPUtil.getInstance().yearMember = it }
        user.points?.let { SPUtil.getInstance().points = it }
        user.memberExpiredAt?.let { SPUtil.getInstance().memberExpiredAt = it }
        user.nextTimeChangeNickname?.let { SPUtil.getInstance().nextTimeChangeNickname = it }
        // Unlike the fields above, these two flags are always written, and a null in the bean
        // resets them to false.
        SPUtil.getInstance().alphaTester = user.isAlphaTester ?: false
        SPUtil.getInstance().root = user.isRoot ?: false
    }

    fun getSubscriptionsCount(): Int {
        return SPUtil.getInstance().subscriptionsCount
    }

    fun getLastToken(): String {
        return SPUtil.getInstance().token ?: ""
    }

    fun getLastLoginTime(): Long {
        return SPUtil.getInstance().uid
    }

    fun clearUserData() {
        // Resets every stored profile and token field, including the backup token, so
        // isSessionValid becomes false; the cached device id is not touched.
        SPUtil.getInstance().let { sp ->
            sp.uid = 0L
            sp.nickname = ""
            sp.profileBanner = ""
            sp.description = ""
            sp.gender = ""
            sp.avatar = ""
            sp.token = ""
            sp.birthday = ""
            sp.uuid = ""
            sp.restoreToken = ""
            sp.sentencesCount = 0
            sp.favouritesCount = 0
            sp.subscriptionsCount = 0
            sp.alphaTester = false
            sp.bindPhone = false
            sp.member = false
            sp.yearMember = false
            sp.memberExpiredAt = 0L
            sp.nextTimeChangeNickname = 0L
            sp.points = 0
            sp.alphaTester = false
            sp.root = false
        }

        // The unread counters held in GlobalData are zeroed as well.
        GlobalData.getInstanceLazy().let { gd ->
            gd.unreadInformCount = 0
            gd.unreadFollowCount = 0
            gd.unreadFavouriteCount = 0
            gd.unreadCommentCount = 0
            gd.unreadCollectionCount = 0
        }
    }
}
