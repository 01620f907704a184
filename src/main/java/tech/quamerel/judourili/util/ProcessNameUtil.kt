/*
 * Resolves the name of the running process. On Android P and later it asks the platform directly.
 * On older versions it locates the hidden ActivityThread object by reflection and calls its
 * currentProcessName method. The reflective routes return null on any exception, so the next route
 * runs. When every route fails or the final call throws, the result is an empty string rather than
 * an exception.
 */
package tech.quamerel.judourili.util

import android.app.Application
import android.content.Context
import android.os.Build

class ProcessNameUtil {

    companion object {

        private var cachedProcessName = ""

        private fun getActivityThread(context: Context): Any? {
            // The static field is tried first, then the static accessor method, and the
            // Application's loaded-APK record last; the first non-null result wins.
            val result = getActivityThreadFromField()
            if (result != null) {
                return result
            }
            val method = getActivityThreadFromMethod()
            if (method != null) {
                return method
            } else {
                return getActivityThreadFromApplication(context)
            }
        }

        /**
         * Get current activity thread from field
         */
        private fun getActivityThreadFromField(): Any? {
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val declaredField = activityThreadClass.getDeclaredField("sCurrentActivityThread")
                declaredField.setAccessible(true)
                val any = declaredField.get(null)
                return any
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Get current activity thread from method
         */
        private fun getActivityThreadFromMethod(): Any? {
            try {
                val activityThreadClass = Class.forName("android.app.ActivityThread")
                val method = activityThreadClass.getMethod("currentActivityThread")
                val invoke = method.invoke(null)
                return invoke
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Get current activity thread from application.
         */
        private fun getActivityThreadFromApplication(context: Context): Any? {
            try {
                // The field is declared on Application, so reading it from a Context that is not
                // an Application instance throws; the exception is caught and null is returned.
                val declaredField = Application::class.java.getDeclaredField("mLoadedApk")
                declaredField.setAccessible(true)
                val loadApk = declaredField.get(context)
                val declaredField1 = loadApk.javaClass.getDeclaredField("mActivityThread")
                declaredField1.setAccessible(true)
                val activityThread = declaredField1.get(loadApk)
                return activityThread
            } catch (e: Exception) {
                return null
            }
        }

        /**
         * Get the current process name.
         */
        fun getCurrentProcessName(context: Context): String {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                getProcessNameReflectively(context)
            }
        }

        /**
         * Get process name by reflection.
         */
        private fun getProcessNameReflectively(context: Context): String {
            val activityThread = getActivityThread(context)
            activityThread?.let {
                try {
                    val method = it.javaClass.getMethod("currentProcessName")
                    method.isAccessible = true
                    // A null return fails the String cast and is caught like any other reflection
                    // error, so the method falls back to the empty string.
                    val processName = method.invoke(it) as String
                    return processName
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            return ""
        }
    }
}
