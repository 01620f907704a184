/*
 * Builds the message centre screen in onPreInit and sends each row tap to JumpRouter, with the
 * row's position as the category number.
 */
package tech.quamerel.judourili.ui.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.util.JumpRouter

/**
 * Message centre. Each row opens one category in MessageCateActivity: 0 announcements, 1 follows,
 * 2 praise, 3 comments, 4 collections.
 */
class MessageActivity : BaseActivity() {

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_message)
        findViewById<View>(R.id.view_action_bar_back).setOnClickListener { finish() }
        // The order of this array is the category number passed on, so it must follow the order in
        // the class comment; inserting a row shifts every later category by one.
        val rows = intArrayOf(
            R.id.tv_message_announcement, R.id.tv_message_follow, R.id.tv_message_praise,
            R.id.tv_message_comment, R.id.tv_message_collection
        )
        for (i in rows.indices) {
            findViewById<View>(rows[i]).setOnClickListener { JumpRouter.openMessageCategory(this, i) }
        }
    }

    companion object {
        /**
         * Needs only a source Activity; no extras are put on the Intent.
         */
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, MessageActivity::class.java))
        }
    }
}
