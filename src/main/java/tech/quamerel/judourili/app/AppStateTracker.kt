/*
 * Holds an app-wide state value and attaches foreground/background tracking to the application.
 * registerCallbacks wraps a listener in an AppVisibilityCallbacks and registers it as activity
 * lifecycle callbacks. That object writes the state through setState: 0 when the first activity
 * starts and 1 when the last one stops. It also passes launch, foreground and background
 * transitions to the listener.
 */
package tech.quamerel.judourili.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

class AppStateTracker {

    companion object {
        private var state = 0

        fun setState(state: Int) {
            Companion.state = state
        }

        fun registerCallbacks(application: BaseApplication, listener: AppVisibilityListener?) {
            application.registerActivityLifecycleCallbacks(AppVisibilityCallbacks(listener))
        }

        /**
         * No-op base for every lifecycle callback, so a subclass overrides only the events it
         * counts.
         */
        open class EmptyActivityCallbacks : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(p0: Activity, p1: Bundle?) {
            }

            override fun onActivityStarted(p0: Activity) {
            }

            override fun onActivityPaused(p0: Activity) {
            }

            override fun onActivityResumed(p0: Activity) {
            }

            override fun onActivityStopped(p0: Activity) {
            }

            override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
            }

            override fun onActivityDestroyed(p0: Activity) {
            }

        }
    }

    interface AppVisibilityListener {
        fun onLaunch(activity: Activity?)

        fun onForeground(activity: Activity?)

        fun onBackground(activity: Activity?)
    }
}
