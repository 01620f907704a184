/*
 * Turns activity start and stop events into app-level launch, foreground and background
 * transitions by counting started activities. The 0→1 edge is a launch the first time and a return
 * to the foreground afterwards; the 1→0 edge is a move to the background. Each edge updates
 * AppStateTracker's state, posts a MessageEvent on the default EventBus and then calls the
 * optional listener.
 */
package tech.quamerel.judourili.app

import android.app.Activity
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.event.MessageType

class AppVisibilityCallbacks(
    private val listener: AppStateTracker.AppVisibilityListener?
) : AppStateTracker.Companion.EmptyActivityCallbacks() {

    private var activeActivityCount = 0
    private var firstLaunch = true
    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        // Post-increment compares the old count: with A started and then B, only A's start (0→1)
        // fires; B's (1→2) does not.
        if (activeActivityCount++ == 0) {
            AppStateTracker.setState(0)
            if (firstLaunch) {
                firstLaunch = false
                // Sticky: the first activity is Splash, and MainActivity takes the launch when it registers.
                EventBus.getDefault().postSticky(MessageEvent(MessageType.APP_FINISH_LAUNCH_MSG))
                listener?.onLaunch(activity)
            } else {
                EventBus.getDefault().post(MessageEvent(MessageType.APP_ENTER_FOREGROUND_MSG))
                listener?.onForeground(activity)
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        // Pre-decrement checks the new count, so only the last stop (1→0) reports background.
        if (--activeActivityCount == 0) {
            AppStateTracker.setState(1)
            EventBus.getDefault().post(MessageEvent(MessageType.APP_ENTER_BACKGROUND_MSG))
            listener?.onBackground(activity)
        }
    }
}
