/*
 * Turns an incoming dynamic link into in-app navigation: it reads the LinkProperties extra, takes
 * the "action" control parameter as a string and passes it to JumpRouter.routeJudouUrl. A missing
 * intent, extra or action, or a non-string action, closes the activity at once without routing.
 */
package tech.quamerel.judourili.ui.linkedme

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.microquation.linkedme.android.util.LinkProperties
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.JumpRouter

/**
 * 动态链接中间 Activity，启动 App时如果有动态链接通过它来跳转到正确的页面
 */
class MiddleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (this.intent == null) {
            finish()
            return
        }
        val linkProperties = intent.getParcelableExtra<LinkProperties>("lmLinkProperties")
        if (linkProperties == null) {
            finish()
            return
        }
        val action =
            linkProperties.controlParams["action"]
                as? String
        if (action.isNullOrEmpty()) {
            finish()
            return
        }
        // Whatever the router returns, the activity finishes; the fade transition replaces the
        // default animation only when routing reports success.
        val navigateSuccess = JumpRouter.routeJudouUrl(this, action)
        if (navigateSuccess) {
            overridePendingTransition(
                R.anim.anim_fade_in,
                R.anim.anim_fade_out
            )
        }
        finish()
    }
}
