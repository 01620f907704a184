/*
 * Hosts the settings screen: a RecyclerView of SettingBean rows that loadSettingItems rebuilds
 * whenever login state changes. The row binders call back into this activity through
 * SettingItemClickListener. onItemClicked opens other screens, onSwitchChanged handles the
 * dark-mode toggle, onItemSelected handles the footer (logout or token restore), and onExtraAction
 * accepts a typed-in token. Every login, logout or token change ends in a list reload, either
 * directly or through the EventBus subscriber in onEvent. onPreInit must create mAdapter and
 * mTotalItems before any reload can run.
 */
package tech.quamerel.judourili.ui.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.event.MessageEvent
import javax.inject.Inject
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.auth.SecurityActivity
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.AuthViewModel
import tech.quamerel.judourili.viewmodel.UserViewModel

class SettingActivity : BaseActivity(), SettingItemClickListener {

    /**
     * Injected before use. The two view models below are resolved lazily from this factory on
     * first access, so neither may be touched before injection has happened.
     */
    @Inject lateinit var viewModelFactory: ViewModelProviderFactory
    private val authViewModel: AuthViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(AuthViewModel::class.java)
    }
    private val userViewModel: UserViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(UserViewModel::class.java)
    }


    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: MultiTypeAdapter
    /**
     * The one list instance handed to the adapter. Reloads clear and refill it rather than
     * replacing it, so the adapter keeps pointing at the current rows.
     */
    private lateinit var mTotalItems: ArrayList<SettingBean>

    /**
     * Builds a four-row dialog: an untyped header, then three tips numbered 1 to 3. Only the first
     * tip sets type 1 and a 20dp top margin. Confirming fires requestBlank behind a progress
     * indicator; the response body is ignored, success shows a toast, and failure only hides the
     * progress. Nothing is shown once the activity is finishing.
     */
    private fun showCorrectCounterDialog() {
        if (!isFinishing) {
            val header = BasePopDialogBean().apply {
                this.title = StringUtils.getString(R.string.correct_counter_desc)
            }
            val desc0 = BasePopDialogBean().apply {
                this.type = 1
                this.marginTop = SizeUtils.dp2px(20f)
                this.index = 1
                this.title = StringUtils.getString(R.string.correct_counter_desc_tips_1)
            }
            val desc1 = BasePopDialogBean().apply {
                this.index = 2
                this.title = StringUtils.getString(R.string.correct_counter_desc_tips_2)
            }
            val desc2 = BasePopDialogBean().apply {
                this.index = 3
                this.title = StringUtils.getString(R.string.correct_counter_desc_tips_3)
            }
            val list = arrayListOf(header, desc0, desc1, desc2)
            val buttons = arrayListOf(StringUtils.getString(R.string.cancel), StringUtils.getString(R.string.correct_counter_confirm))
            val dialog = BasePopDialog(this, StringUtils.getString(R.string.correct_counter), list, null, buttons, null)
            dialog.setListener(object : BasePopDialog.Listener() {
                override fun onConfirm(dialog: BasePopDialog?) {

                    /* 请求接口，让其自行修正数据 */
                    showProgress(R.string.loading)
                    userViewModel.requestBlank(object : ApiCallback<BlankBean> {
                        override fun onSuccess(any: BlankBean) {
                            dismissProgress()
                            ToastUtils.showShort(R.string.correct_counter_success)
                        }

                        override fun onFailure(e: ApiException) {
                            dismissProgress()
                        }
                    })
                }
            })
            dialog.showDialog()
        }
    }

    /**
     * onEvent below only receives login and logout messages if this activity is registered with
     * the bus, which this flag requests from BaseActivity.
     */
    override fun usesEventBus(): Boolean {
        return true
    }

    /**
     * Order matters: the layout and RecyclerView must exist and mTotalItems must be created before
     * setupRecyclerView and loadSettingItems, since the reload clears that list and calls into
     * mAdapter.
     */
    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_setting)
        mRecyclerView = findViewById(R.id.rv_setting)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        findViewById<ActionBarItem>(R.id.view_action_bar_back).setOnClickListener { finish() }

        mTotalItems = arrayListOf()

        setupRecyclerView()
        loadSettingItems()
    }

    private fun setupRecyclerView() {
        mAdapter = MultiTypeAdapter()
        // One bean class is registered against two binders; SettingItemTypeSelector decides per
        // row which binder renders it.
        mAdapter.register(SettingBean::class.java)
            .to(SettingItemBinder(this), SettingFooterBinder(this))
            .withClassLinker(SettingItemTypeSelector)
        mRecyclerView.adapter = mAdapter
    }


    /**
     * A valid session yields eight rows ending in the logout footer; otherwise four rows with no
     * footer and no profile, security or counter entries. The dark-mode switch state is re-read
     * from preferences on every rebuild, so it survives reloads. Only the logout entry is built
     * with 2 as its first argument; all others use 1.
     */
    private fun loadSettingItems() {
        val items = ArrayList<SettingBean>()

        val tokenValid = UserSessionUtil.isSessionValid()
        if (tokenValid) {
            items.add(SettingBean(1, R.string.profile_edit, null, true, true, false))
            items.add(SettingBean(1, R.string.account_security, null, true, false, true))
            items.add(SettingBean(1, R.string.push_manage, null, true, true, true))
            val darkMode = SettingBean(1, R.string.dark_mode, null, false, true, false).apply {
                this.checked = SPUtil.getInstance().isNightMode()
            }
            items.add(darkMode)
            items.add(SettingBean(1, R.string.cache_manage, null, true, false, false))
            items.add(SettingBean(1, R.string.correct_counter, null, true, false, true))
            items.add(SettingBean(1, R.string.about_us, null, true, true, true))
            items.add(SettingBean(2, R.string.logout, null, true, true, true))
        } else {
            items.add(SettingBean(1, R.string.push_manage, null, true, true, true))
            val darkMode = SettingBean(1, R.string.dark_mode, null, false, true, false).apply {
                this.checked = SPUtil.getInstance().isNightMode()
            }
            items.add(darkMode)
            items.add(SettingBean(1, R.string.cache_manage, null, true, false, true))
            items.add(SettingBean(1, R.string.about_us, null, true, true, true))
        }

        // A full notifyDataSetChanged is used because switching between the eight-row and four-row
        // layouts shifts every position after the first change.
        mTotalItems.clear()
        mTotalItems.addAll(items)
        mAdapter.setItems(mTotalItems)
        mAdapter.notifyDataSetChanged()
    }


    /**
     * Dispatches on the title resource id. Profile, security and counter re-check the session and
     * fall back to login, so a stale list cannot open them while logged out. Dark mode and logout
     * have no case here; they arrive through onSwitchChanged and onItemSelected instead.
     */
    override fun onItemClicked(item: SettingBean) {
        when (item.title) {
            R.string.profile_edit -> {
                if (UserSessionUtil.isSessionValid()) {
                    JumpRouter.openProfile(this)
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            R.string.account_security -> {
                if (UserSessionUtil.isSessionValid()) {
                    SecurityActivity.startActivity(this)
                } else {
                    JumpRouter.openLogin(this)
                }
            }
            R.string.cache_manage -> {
                JumpRouter.startCacheManage(this)
            }
            R.string.push_manage -> {
                JumpRouter.openPushManage(this)
            }
            R.string.about_us -> {
                AboutActivity.startActivity(this)
            }
            R.string.correct_counter -> {
                if (UserSessionUtil.isSessionValid()) {
                    showCorrectCounterDialog()
                } else {
                    JumpRouter.openLogin(this)
                }
            }
        }
    }


    /**
     * Handles a footer tap in three cases. Without a valid session the screen just closes. With a
     * backup token present, the token is restored and the list reloads. Otherwise the user must
     * confirm a logout dialog before the logout request is sent.
     */
    override fun onItemSelected(item: SettingBean) {
        if (UserSessionUtil.isSessionValid()) {
            if (UserSessionUtil.hasBackupToken()) {
                /* 恢复模拟 token */
                UserSessionUtil.restoreToken()
                // Sets the GlobalData refresh flags and requests unread messages, the same steps
                // onExtraAction takes after saving a token.
                GlobalData.Companion.getInstanceLazy().needRefreshMine = true
                GlobalData.Companion.getInstanceLazy().needRefreshUpdate = true
                EventBus.getDefault().post(MessageEvent(MessageType.GET_UNREAD_MESSAGES))
                loadSettingItems()
            } else {
                if (!isFinishing) {
                    val dialog = AlertViewDialog(this, getString(R.string.tips),
                        getString(R.string.logout_tips), getString(R.string.cancel),
                        getString(R.string.confirm))
                    dialog.setListener(object : AlertViewDialog.AlertViewListener {
                        override fun onConfirm() {
                            showProgress(R.string.logouting)
                            authViewModel.logout(object : ApiCallback<BlankBean> {
                                override fun onSuccess(any: BlankBean) {
                                    // The server message is toasted only when it is non-empty.
                                    if (!any.message.isNullOrEmpty()) {
                                        ToastUtils.showShort(any.message!!)
                                    }
                                    // User data is cleared before LOGOUT_MSG is posted and before
                                    // the reload, so the rebuild sees no session and produces the
                                    // four-row list. This activity's own onEvent also receives
                                    // LOGOUT_MSG and rebuilds once more.
                                    UserSessionUtil.clearUserData()
                                    EventBus.getDefault().post(MessageEvent(MessageType.LOGOUT_MSG))
                                    loadSettingItems()
                                    // The progress indicator stays up for 350 ms after success;
                                    // then it is dismissed and the screen closes.
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        dismissProgress()
                                        finish()
                                    }, 350)
                                }

                                // On failure the session is kept and no message is shown; only the
                                // progress indicator is hidden.
                                override fun onFailure(e: ApiException) {
                                    dismissProgress()
                                }
                            })
                        }
                    })
                    dialog.show()
                }
            }
        } else {
            finish()
        }

    }

    /**
     * Reached only from a long-press in the footer when UserSessionUtil.canSimulateLogin is true.
     * Non-empty text entered in the dialog is saved as the token, then the same refresh flags,
     * unread request and reload as a token restore follow. Empty input changes nothing.
     */
    override fun onExtraAction() {
        if (!isFinishing) {
            val dialog = AlertViewDialog(this, getString(R.string.simulate_title),
                null, getString(R.string.cancel), getString(R.string.confirm), true, true)
            dialog.setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirmText(text: String) {
                    if (text.isNotEmpty()) {
                        UserSessionUtil.saveToken(text)
                        GlobalData.Companion.getInstanceLazy().needRefreshMine = true
                        GlobalData.Companion.getInstanceLazy().needRefreshUpdate = true
                        EventBus.getDefault().post(MessageEvent(MessageType.GET_UNREAD_MESSAGES))
                        loadSettingItems()
                    }
                }
            })
            dialog.show()
        }
    }


    /**
     * Rebuilds the list for login or logout posted anywhere, including this activity's own logout.
     * It runs on the main thread because it updates the adapter; all other message types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.LOGIN_MSG -> {
                loadSettingItems()
            }
            MessageType.LOGOUT_MSG -> {
                loadSettingItems()
            }
            else -> {}
        }
    }


    /**
     * Only the dark-mode row reacts. The preference is written before applyNightMode, then the
     * change is broadcast to other subscribers.
     */
    override fun onSwitchChanged(item: SettingBean, isChecked: Boolean) {
        if (item.title == R.string.dark_mode) {
            SPUtil.getInstance().setNightMode(isChecked)
            applyNightMode(true)
            EventBus.getDefault().post(MessageEvent(MessageType.NIGHT_MODE_CHANGED_MSG))
        }
    }

    companion object {

        /**
         * Starts this screen from the given activity with no extras.
         */
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, SettingActivity::class.java)
            activity.startActivity(intent)
        }

    }
}
