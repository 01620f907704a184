/*
 * Shows a bottom action sheet with five share targets and a cancel button, and reports the choice
 * through a UrlShareListener. Each target view passes a fixed shareType from 0 to 4 to
 * notifyShare, which tells the listener and then dismisses the dialog. The cancel button and a
 * cancel of the dialog, such as the back key, both end in onCancel5.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.share.ShareMenuItemView

class UrlShareDialog(context: Context) : Dialog(context, R.style.Dialog) {

    /**
     * Both methods do nothing by default, so a listener may handle just one of them.
     */
    interface UrlShareListener {
        fun onCancel5() {}
        fun onShare(
            shareType: Int
        ) {}
    }

    private var listener: UrlShareListener? = null

    private fun notifyCancel() {
        listener?.onCancel5()
    }

    /**
     * The listener gets the shareType before the dialog closes, and the dialog still closes when
     * no listener is set.
     */
    private fun notifyShare(shareType: Int) {
        listener?.onShare(shareType)
        dismiss()
    }

    fun setListener(listener: UrlShareListener): UrlShareDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_url_share_dialog)
        val shareWeChatFriendsView = findViewById<ShareMenuItemView>(R.id.view_share_dialog_wechat_session)
        val shareWeChatTimelineView = findViewById<ShareMenuItemView>(R.id.view_share_dialog_wechat_timeline)
        val shareQQView = findViewById<ShareMenuItemView>(R.id.view_share_dialog_qq_friends)
        val shareQQZoneView = findViewById<ShareMenuItemView>(R.id.view_share_dialog_qq_zone)
        val shareWeiboView = findViewById<ShareMenuItemView>(R.id.view_share_dialog_weibo)
        val cancelView = findViewById<TextView>(R.id.tv_share_dialog_cancel)

        // shareType follows the view ids: 0 WeChat session, 1 WeChat timeline, 2 QQ friends, 3 QQ
        // zone, 4 Weibo.
        ViewClickHelper.setOnClick(shareWeChatFriendsView) {
            notifyShare(0)
        }
        ViewClickHelper.setOnClick(shareWeChatTimelineView) {
            notifyShare(1)
        }
        ViewClickHelper.setOnClick(shareQQView) {
            notifyShare(2)
        }
        ViewClickHelper.setOnClick(shareQQZoneView) {
            notifyShare(3)
        }
        ViewClickHelper.setOnClick(shareWeiboView) {
            notifyShare(4)
        }
        // notifyCancel does not dismiss, so this click closes the dialog itself after notifying.
        ViewClickHelper.setOnClick(cancelView) {
            notifyCancel()
            dismiss()
        }
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        val windowParams = window?.attributes
        windowParams?.dimAmount = 0.5f
        window?.attributes = windowParams
        // Bottom gravity, full width and zero padding together anchor the sheet to the bottom
        // edge.
        window?.setGravity(Gravity.BOTTOM)
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)

        // A cancel already closes the dialog, so this only notifies. The cancel button dismisses
        // rather than cancels, so it never reaches here and onCancel5 fires only once.
        setOnCancelListener {
            listener?.onCancel5()
        }
    }
}
