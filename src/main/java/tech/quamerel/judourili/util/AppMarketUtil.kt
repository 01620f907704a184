package tech.quamerel.judourili.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils

class AppMarketUtil {

    companion object {
        private val packageName: String = AppUtils.getAppPackageName()

        private fun countMarketActivities(intent: Intent): Int {
            return Utils.getApp().packageManager
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size
        }

        // Returns null when no installed app can open a market link
        private fun buildMarketIntent(): Intent? {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=" + Utils.getApp().packageName)

            if (countMarketActivities(intent) <= 0) {
                return null
            }

            return intent
        }

        fun openMarketForApp(context: Context) {
            openMarket(context.packageName)
        }

        fun openMarket(packageName: String): Boolean {
            val intent = buildMarketIntent()
            if (intent != null) {
                intent.data = Uri.parse("market://details?id=$packageName")
                // Needed because the activity is started from the application context rather than
                // from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Utils.getApp().startActivity(intent)
                return true
            }

            return false
        }
    }
}
