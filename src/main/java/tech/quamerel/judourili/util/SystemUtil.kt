/*
 * Reads device facts from PackageManager. One method returns the package of the default home app,
 * or null when resolution yields the framework package "android", as happens when no default is
 * chosen. The other reports whether the feature string in isLargeScreen is declared.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.content.Intent

class SystemUtil {
    companion object {
        fun getLauncherPackage(context: Context): String? {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            val resolveInfo =
                context.packageManager.resolveActivity(intent, 0)

            return resolveInfo?.let { info ->
                info.activityInfo?.let {
                    if (it.packageName == "android") null else it.packageName
                }
            }
        }

        fun isLargeScreen(context: Context): Boolean {
            return context.packageManager?.hasSystemFeature("oplus.feature.largescreen")
                ?: false
        }
    }
}
