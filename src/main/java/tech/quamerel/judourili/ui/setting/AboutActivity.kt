/*
 * Shows the About screen as one RecyclerView list of SettingBean rows. loadSettings builds a
 * header row (type 0), regular rows (type 1) and a footer row (type 2), and setupAdapter hands
 * that list to a MultiTypeAdapter whose BinderTypeSelector picks a binder for each row type. Taps
 * on regular rows come back through onItemClicked, which dispatches on the row's title string
 * resource. Tapping check_update only starts a Beta check; the upgrade dialog appears later, when
 * onEvent receives an UPDATE_READY_MSG whose data type is manual, and confirming that dialog
 * starts the download. onPreInit must run loadSettings before setupAdapter, because setupAdapter
 * dereferences settings with !!.
 */
package tech.quamerel.judourili.ui.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.tencent.bugly.beta.Beta
import tech.quamerel.judourili.event.MessageEvent
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.util.AppUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil

/**
 * 关于我们 页面
 * 
 */
class AboutActivity : BaseActivity(), SettingItemClickListener {
    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, AboutActivity::class.java))
        }
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: MultiTypeAdapter? = null
    private var settings: ArrayList<SettingBean>? = null
    private var checkUpdateItem: SettingBean? = null

    // type 0 is the header, type 2 the footer, everything else a regular setting row
    private object BinderTypeSelector : ClassLinker<SettingBean> {
        /**
         * Chooses the binder by row type alone and ignores position: a SettingBean with type 2
         * gets AboutFooterBinder, while type 1 or any other unlisted value falls through to
         * SettingItemBinder.
         */
        override fun index(position: Int, setting: SettingBean): Class<out ItemViewBinder<SettingBean, *>> {
            return when(setting.type) {
                0 -> AboutHeaderBinder::class.java
                2 -> AboutFooterBinder::class.java
                else -> SettingItemBinder::class.java
            }
        }
    }

    private fun setupAdapter() {
        adapter = MultiTypeAdapter().apply {
            // All three binders are registered for the same SettingBean class, so only the class
            // linker separates header, footer and regular rows; SettingItemBinder receives this
            // activity as its SettingItemClickListener.
            register(SettingBean::class.java)
                    .to(SettingItemBinder(this@AboutActivity), AboutHeaderBinder(), AboutFooterBinder())
                    .withClassLinker(BinderTypeSelector)
            // Throws if settings is still null, so loadSettings has to run first.
            items = settings!!
            notifyDataSetChanged()
        }

        recyclerView!!.adapter = adapter
    }

    private fun loadSettings() {
        // A valid session adds the debug_code row and also changes the last flag of the
        // weibo_follow row, which is true only when no debug row follows it.
        val showDebugCode = UserSessionUtil.isSessionValid()
        settings = ArrayList()

        settings!!.add(SettingBean(0, null, null, true, true, false))
        settings!!.add(SettingBean(1, R.string.wechat_follow, StringUtils.getString(R.string.wechat_name), true, true, false))
        settings!!.add(SettingBean(1, R.string.weibo_follow, StringUtils.getString(R.string.weibo_name), true, false, !showDebugCode))
        if (showDebugCode) {
            // The row text is the last login time, the same value that a tap on this row copies.
            settings!!.add(SettingBean(1, R.string.debug_code, UserSessionUtil.getLastLoginTime().toString(), true, false, true))
        }
        settings!!.add(SettingBean(1, R.string.cooperation, StringUtils.getString(R.string.cooperation_mail), true, true, false))
        settings!!.add(SettingBean(1, R.string.feedback, StringUtils.getString(R.string.feedback_mail), true, false, false))
        settings!!.add(SettingBean(1, R.string.qq_user_group, StringUtils.getString(R.string.qq_number), true, false, false))

        checkUpdateItem = SettingBean(1, R.string.check_update, null, true, false, false)
        settings!!.add(checkUpdateItem!!)
        settings!!.add(SettingBean(1, R.string.private_policy, null, true, false, false))
        settings!!.add(SettingBean(1, R.string.complaints_guide, null, true, false, true))
        settings!!.add(SettingBean(2, null, null, true, false, true))
    }

    private fun showUpgradeDialog() {
        // No dialog is attached to an activity that is already finishing.
        if (isFinishing) return

        val upgradeInfo = Beta.getUpgradeInfo()
        // With no upgrade info there is nothing to show, so the event is dropped without feedback.
        if (upgradeInfo == null) return

        // A null title or feature text falls back to an empty string, so the dialog can still be
        // built.
        AlertViewDialog(this@AboutActivity,
                upgradeInfo.title ?: "",
                upgradeInfo.newFeature ?: "",
                StringUtils.getString(R.string.version_check_cancel),
                StringUtils.getString(R.string.version_check_confirm)).setListener(DownloadClickListener()).show()
    }

    /**
     * Only confirm is overridden, and it hands the download to Beta.
     */
    private class DownloadClickListener : AlertViewDialog.AlertViewListener {
        override fun onConfirm() {
            Beta.startDownload()
        }
    }

    /**
     * onEvent relies on event bus delivery, so this screen opts in.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_about)
        recyclerView = findViewById(R.id.rv_about_us)
        recyclerView!!.layoutManager = LinearLayoutManager(this@AboutActivity)

        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        backView.setOnClickListener {
            finish()
        }

        loadSettings()
        setupAdapter()
    }

    override fun onItemClicked(item: SettingBean) {
        // Rows are matched by their title string resource; a null title, as on the header and
        // footer rows, or an unlisted id matches no branch, and the tap does nothing.
        when (item.title) {
            R.string.wechat_follow -> JumpRouter.followWechat(this@AboutActivity, false)
            R.string.weibo_follow -> JumpRouter.openWeiboOrToast(this@AboutActivity)
            R.string.debug_code -> {
                AppUtils.copyToClipboard(this@AboutActivity,"code", UserSessionUtil.getLastLoginTime().toString())
                ToastUtils.showShort(R.string.copy_success)
            }

            R.string.cooperation -> {
                val cooperation = StringUtils.getString(R.string.cooperation_mail)
                JumpRouter.openEmail(this@AboutActivity, cooperation)
            }

            R.string.feedback -> {
                val feedback = StringUtils.getString(R.string.feedback_mail)
                JumpRouter.openEmail(this@AboutActivity, feedback)
            }

            R.string.qq_user_group -> {
                JumpRouter.openQq(this@AboutActivity)
            }

            R.string.check_update -> {
                // Only starts the check; any upgrade dialog appears afterwards through onEvent.
                Beta.checkUpgrade(true, false)
            }

            R.string.private_policy -> {
                JumpRouter.openWebViewUrl(this@AboutActivity, "https://app.example/privacy_agreement.html", false)
            }

            R.string.complaints_guide -> {
                JumpRouter.openWebViewUrl(this@AboutActivity, "https://app.example/complaints", false)
            }
        }
    }

    /**
     * The About rows have no switches, selections or extra actions, so these callbacks are empty.
     */
    override fun onSwitchChanged(item: SettingBean, isChecked: Boolean) {}

    override fun onExtraAction() {}

    override fun onItemSelected(item: SettingBean) {}

    /**
     * Delivered on the main thread because the handler may build and show a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.UPDATE_READY_MSG -> {
                // An event without data cannot say whether the check was manual, so it is ignored.
                if (event.data == null) return

                val type = event.data!!["type"]
                // Putting the literal first means a missing type compares false instead of
                // throwing; any value other than manual is ignored.
                if ("manual" == type) {
                    showUpgradeDialog()
                }
            }
            else -> {}
        }
    }
}
