/*
 * Tries to open the device vendor's auto-start settings screen, chosen by the first RomDetector
 * check that matches. If that fails, it shows an error dialog with a vendor-specific hint.
 * openWhiteList calls tryOpenWhiteList and, only when it returns false, calls showFailureDialog.
 * Each vendor's screen is reached either through an explicit ComponentName from a private helper
 * or through an intent action alone.
 */
package tech.quamerel.judourili.util.whitelist

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.StringUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.dialog.AlertViewDialog

class WhiteListHelper {
    companion object {
        /**
         * unflattenFromString expands the leading dot of the class with the package name and
         * returns null for a malformed string; with no action set, that makes tryOpenWhiteList
         * return false.
         */
        private fun meizuComponent() =
            ComponentName.unflattenFromString("com.meizu.safe/.permission.PermissionMainActivity")

        private fun coloredOsComponent() =
            ComponentName(
                "com.coloros.safecenter",
                "com.coloros.safecenter.startupapp.StartupAppListActivity"
            )

        private fun oneplusComponent() =
            ComponentName(
                "com.oneplus.security",
                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"
            )

        private fun samsungComponent() =
            ComponentName(
                "com.samsung.android.sm_cn",
                "com.samsung.android.sm.ui.cstyleboard.SmartManagerDashBoardActivity"
            )

        private fun yulongComponent() = ComponentName(
            "com.yulong.android.coolsafe",
            "com.yulong.android.coolsafe.ui.activity.autorun.AutoRunListActivity"
        )

        private fun iqooComponent() =
            ComponentName.unflattenFromString("com.iqoo.secure/.safeguard.PurviewTabActivity")

        /**
         * The RomDetector main-screen check wins first. Otherwise API 26–27 gets the startup app
         * control screen, and every other level gets the startup app list, the same screen as API
         * 28 and later.
         */
        private fun huaweiComponent(): ComponentName {
            if (RomDetector.useHuaweiMainScreen()) {
                return ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.mainscreen.MainScreenActivity"
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }
            return ComponentName(
                "com.huawei.systemmanager",
                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
            )
        }

        private fun showFailureDialog(context: Context) {
            val activity = ActivityUtils.getActivityByContext(context)
            // Without a live, non-finishing Activity behind the context, no dialog is shown and
            // the failure passes silently.
            if (activity == null || activity.isFinishing) {
                return
            }
            // ROMs without a branch here keep the generic message; the checks run in the same
            // relative order as in tryOpenWhiteList.
            var resId = R.string.open_white_list_failed
            val rom = RomDetector
            when {
                rom.isMiui() -> resId = R.string.miui_open_white_list_failed
                rom.isSamsung() -> resId = R.string.samsung_open_white_list_failed
                rom.isOnePlus() -> resId = R.string.oneplus_open_white_list_failed
                rom.isHuawei() -> resId = R.string.huawei_open_white_list_failed
                rom.isVivo() -> resId = R.string.vivo_open_white_list_failed
                rom.isFlyme() -> resId = R.string.flyme_open_white_list_failed
                rom.isOppo() -> resId = R.string.oppo_open_white_list_failed
                rom.isSmartisan() -> resId = R.string.smartisan_open_white_list_failed
            }

            val failureDialog = AlertViewDialog(
                context, StringUtils.getString(R.string.dialog_open_white_list_error_title),
                StringUtils.getString(resId), null, StringUtils.getString(R.string.confirm)
            )
            failureDialog.setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {

                }
            }).show()
        }

        /**
         * Opens the vendor's auto-start settings; returns false when no screen is known or it cannot be started.
         */
        private fun tryOpenWhiteList(context: Context): Boolean {
            val intent = Intent()
            // Needed because context may not be an Activity, and Android refuses to start an
            // activity from such a context without this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                var componentName: ComponentName? = null
                val rom = RomDetector
                // Only the first matching check applies. A branch sets either an action or a
                // component; a ROM that matches no check leaves both unset.
                when {
                    rom.isMiui() -> {
                        intent.action = "miui.intent.action.OP_AUTO_START"
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                    }
                    rom.isSamsung() -> {
                        componentName = samsungComponent()
                    }
                    rom.isOnePlus() -> {
                        componentName = oneplusComponent()
                    }
                    rom.isHuawei() -> {
                        componentName = huaweiComponent()
                    }
                    rom.isVivo() -> {
                        componentName = iqooComponent()
                    }
                    rom.isFlyme() -> {
                        componentName = meizuComponent()
                    }
                    rom.isOppo() -> {
                        componentName = coloredOsComponent()
                    }
                    rom.isCoolpad() -> {
                        componentName = yulongComponent()
                    }
                    rom.isSmartisan() -> {
                        intent.action = "android.settings.SETTINGS"
                    }
                    rom.isLetv() -> {
                        intent.action = "com.letv.android.permissionautoboot"
                    }
                }
                // With neither a component nor an action there is nothing to launch, so false is
                // returned.
                if (componentName == null) {
                    if (intent.action == null) return false
                }
                // For action-only branches this sets a null component, so the intent resolves by
                // its action.
                intent.component = componentName
                // If no activity matches or the launch is refused, startActivity throws; the empty
                // catch turns that into false.
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
            }
            return false
        }

        fun openWhiteList(context: Context) {
            // Success gives no feedback here; only a failed launch leads to the dialog.
            if (!tryOpenWhiteList(context)) showFailureDialog(context)
        }
    }
}
