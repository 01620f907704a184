/*
 * Finds the Activity behind a context by following ContextWrapper base contexts until an Activity
 * appears, and uses it to judge whether a context is still usable.
 */
package tech.quamerel.judourili.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

class ContextUtil {
    companion object {
        fun getActivity(context: Context?): Activity? {
            context ?: return null
            if (context is ContextWrapper) {
                if (context is Activity) {
                    return context
                }
                return getActivity(context.baseContext)
            }

            return null
        }

        /**
         * False for a null context or one whose Activity is finishing or destroyed.
         */
        fun isValid(context: Context?): Boolean {
            // A non-null context with no Activity behind it, such as the application context,
            // counts as valid.
            val activity = getActivity(context) ?: return context != null
            return !activity.isFinishing && !activity.isDestroyed
        }
    }
}
