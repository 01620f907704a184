/*
 * Shows a password-confirmation dialog for account deletion, with the user's avatar, nickname and
 * three numbered warning rows. All views are wired in onCreate, so the dialog is built when it is
 * first shown. The Cancel and Confirm taps report to the optional listener and then dismiss.
 * Confirm stays open until the typed password passes validation. The window is styled last: full
 * width, wrapped height and dimmed behind.
 */
package tech.quamerel.judourili.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions

import tech.quamerel.judourili.util.onClick
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.StringPatternChecker
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * Asks for the account password before deletion. onConfirm fires only for a non-empty password
 * that passes StringPatternChecker.isValidPassword.
 */
class AccountDeleteDialog(context: Context) : Dialog(context, R.style.Dialog) {

    /**
     * Stays null unless setListener is called; the buttons still dismiss the dialog without it.
     */
    private var listener: AccountDeleteListener? = null

    /**
     * Open class with empty default bodies, so a caller overrides only the callback it needs.
     */
    open class AccountDeleteListener {
        open fun onConfirm(password: String) {}
        open fun onCancel() {}
    }

    /**
     * Returns this so the listener can be set in the same chain that creates and shows the dialog.
     */
    fun setListener(listener: AccountDeleteListener): AccountDeleteDialog {
        this.listener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_account_delete_dialog)
        val ivAvatar = findViewById<ImageView>(R.id.iv_account_delete_avatar)
        val tvNickname = findViewById<TextView>(R.id.tv_account_delete_nickname)
        val desc1 = findViewById<BasePopDialogItemView>(R.id.view_base_pop_item_desc_1)
        val desc2 = findViewById<BasePopDialogItemView>(R.id.view_base_pop_item_desc_2)
        val desc3 = findViewById<BasePopDialogItemView>(R.id.view_base_pop_item_desc_3)
        val etPasswordInput = findViewById<EditText>(R.id.et_account_delete_pwd_input)
        val tvCancel = findViewById<TextView>(R.id.tv_account_delete_cancel)
        val tvConfirm = findViewById<TextView>(R.id.tv_account_delete_confirm)
        // Each warning row gets a one-based index (1 to 3) and a localized title, and the bean is
        // handed to its matching item view.
        val tips1 = BasePopDialogBean().apply {
            this.index = 1
            this.title = StringUtils.getString(R.string.account_delete_confirm_desc_tips_1)
        }
        val tips2 = BasePopDialogBean().apply {
            this.index = 2
            this.title = StringUtils.getString(R.string.account_delete_confirm_desc_tips_2)
        }
        val tips3 = BasePopDialogBean().apply {
            this.index = 3
            this.title = StringUtils.getString(R.string.account_delete_confirm_desc_tips_3)
        }
        desc1.setPopBean(tips1)
        desc2.setPopBean(tips2)
        desc3.setPopBean(tips3)
        // Converts 20 dp to pixels for the current screen density, so the avatar corners look the
        // same on every device.
        val cornerRadius = SizeUtils.dp2px(20f)
        // Transforms apply in order: CenterCrop() runs first, then the 20 dp corner rounding.
        val options = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
        // Without a network no Glide request is made, so ivAvatar keeps whatever image the layout
        // gives it.
        if (NetworkUtils2.isNetworkAvailable(context)) {
            val avatarUrl = UserSessionUtil.getAvatar()
            if (avatarUrl.isNotEmpty()) {
                // Second argument 4 is passed through unchanged to ImageSaveUtils.
                val webUrl = ImageSaveUtils.getThumbnailUrl(avatarUrl, 4)
                // Loads the local default avatar with the same crop and rounding and uses it as
                // the thumbnail. The circle then shows a correctly shaped image while the remote
                // one loads.
                val thumbnailRequest = Glide
                    .with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(options)
                Glide
                    .with(context)
                    .load(webUrl)
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .apply(options)
                    .thumbnail(thumbnailRequest)
                    .into(ivAvatar)
            } else {
                // Logged-in users with no avatar URL get the rounded default image instead.
                Glide.with(context)
                    .load(R.drawable.ic_default_avatar)
                    .apply(options)
                    .into(ivAvatar)
            }
        }
        tvNickname.text = UserSessionUtil.getNickname()
        tvCancel.onClick {
            listener?.onCancel()
            dismiss()
        }
        tvConfirm.onClick {
            val inputPwd = etPasswordInput.text.toString()
            // An empty input is rejected before the pattern check. Either failure shows a toast
            // and leaves the dialog open for another try.
            if (inputPwd.isEmpty() || !StringPatternChecker.isValidPassword(inputPwd)) {
                ToastUtils.showShort(R.string.invalid_pwd_tips)
                return@onClick
            }
            // The listener gets the password before dismiss, so the caller can start deletion
            // while the dialog closes.
            listener?.onConfirm(inputPwd)
            dismiss()
        }

        // Window settings are applied after setContentView. Removing the decor padding lets
        // MATCH_PARENT width reach the screen edges, and dimAmount 0.3 only takes effect together
        // with FLAG_DIM_BEHIND.
        window?.let { window ->
            window.decorView.setPadding(0, 0, 0, 0)
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
            val windowLayoutParams = window.attributes
            windowLayoutParams.dimAmount = 0.3f
            window.attributes = windowLayoutParams
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setWindowAnimations(R.style.BasePopDialogAnimation)
        }
    }

}
