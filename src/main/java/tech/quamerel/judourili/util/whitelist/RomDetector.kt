/*
 * Gives the whitelist code one place to ask about the device vendor; each check is a direct call
 * to RomUtils under a caller-side name, so isFlyme asks isMeizu and isLetv asks isLeeco.
 */
package tech.quamerel.judourili.util.whitelist

import android.os.Build
import com.blankj.utilcode.util.RomUtils

/**
 * Which vendor ROM the device runs, as blankj's RomUtils detects it.
 */
object RomDetector {
    fun isMiui() = RomUtils.isXiaomi()
    fun isSamsung() = RomUtils.isSamsung()
    fun isOnePlus() = RomUtils.isOneplus()
    fun isHuawei() = RomUtils.isHuawei()
    fun isVivo() = RomUtils.isVivo()
    fun isFlyme() = RomUtils.isMeizu()
    fun isOppo() = RomUtils.isOppo()
    fun isSmartisan() = RomUtils.isSmartisan()
    fun isCoolpad() = RomUtils.isCoolpad()
    fun isLetv() = RomUtils.isLeeco()

    /**
     * Huawei's phone manager opens startup management from its main screen from Android 10 on.
     */
    fun useHuaweiMainScreen() = RomUtils.isHuawei() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
