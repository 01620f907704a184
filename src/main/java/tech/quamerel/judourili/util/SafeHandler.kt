/*
 * Posts every message to the main looper and forwards it to the listener given at construction,
 * which is referenced only weakly.
 */
package tech.quamerel.judourili.util

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.lang.ref.WeakReference

/**
 * A main-thread Handler that holds its listener weakly, so a pending message does not keep a
 * detached view alive; messages arriving after the listener is gone are dropped.
 */
class SafeHandler(listener: MessageListener) : Handler(Looper.getMainLooper()) {

    interface MessageListener {
        fun handleMsg(msg: Message)
    }

    private val listenerRef = WeakReference(listener)

    override fun handleMessage(msg: Message) {
        // Runs on the main thread, so the listener's handleMsg does too.
        listenerRef.get()?.handleMsg(msg)
    }
}
