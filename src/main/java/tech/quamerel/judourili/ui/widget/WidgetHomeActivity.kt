/*
 * Hosts two tabbed fragments, one of recommended widgets and one of the user's own widgets, and
 * drives both pinning a widget to the home screen and re-syncing stored widget records with the
 * widgets actually placed there. A pin request carries a broadcast PendingIntent that comes back
 * to the inner AppWidgetBroadcastReceiver; the receiver saves the record and queues the widget's
 * id and size in pendingWidgets, and onPause flushes that queue by refreshing each widget.
 * loadWidgets sets pendingCount to the number of stored records, and each per-record path counts
 * it down so showFixDialog appears once, at zero. The active tab lives in tabIndex, and fragments
 * are added lazily, then toggled with hide and show.
 */
package tech.quamerel.judourili.ui.widget

import android.app.Activity
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.widget.FrameLayout

import androidx.annotation.RequiresApi
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.gson.Gson

import javax.inject.Inject

import tech.quamerel.judourili.event.MessageEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.SystemUtil
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel
import tech.quamerel.judourili.util.onClick

/**
 * Both listener interfaces route back here, so segment taps switch tabs and taps in the mine list
 * start a pin request.
 */
class WidgetHomeActivity : BaseActivity(), SegmentControlView.SegmentClickListener,
    WidgetMineFragment.OnWidgetClickListener {
    companion object Launcher {
        fun startActivity(
            activity: Activity,
            needFix: Boolean,
            widgetId: Int?,
            size: String?
        ) {
            // These extra keys are read back in onBaseCreate; a null widgetId reads back there as
            // the default 0, which skips opening the widget screen.
            val intent = Intent(activity, WidgetHomeActivity::class.java).apply {
                putExtra("need_fix", needFix)
                putExtra("widget_widget_id", widgetId)
                putExtra("widget_size", size)
            }
            activity.startActivity(intent)
        }
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Lazy, so the injected factory is in place before the view model is first built.
     */
    private val widgetViewModel: WidgetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(WidgetViewModel::class.java)
    }

    /**
     * Registered in onBaseCreate and unregistered in onDestroy, so it listens only for this
     * activity's lifetime.
     */
    private val widgetReceiver = AppWidgetBroadcastReceiver()

    private lateinit var segmentControl: SegmentControlView
    private var recommendFragment: WidgetRecommendFragment? = null
    private var mineFragment: WidgetMineFragment? = null
    /**
     * Maps app widget id to size code ("sm", "md" or "lg"); it is filled after a pinned widget's
     * record is saved and is emptied to null in onPause.
     */
    private var pendingWidgets: HashMap<Int, String>? = null
    /**
     * Null until the first window focus change has measured the fragment container.
     */
    private var containerHeight: Int? = null
    /**
     * 0 is the recommend tab and 1 is the mine tab.
     */
    private var tabIndex: Int = 0
    /**
     * Set from the launch intent and consumed once, on the first gain of window focus, to run
     * loadWidgets.
     */
    private var needFix = false
    /**
     * Count of per-record operations still running from loadWidgets; while it is above zero, a new
     * loadWidgets call returns at once.
     */
    private var pendingCount = 0

    /**
     * Two specific launcher packages get the install tips instead of a pin request. Otherwise the
     * success callback is a broadcast with the create action, carrying the item's local id and
     * size, which the system sends when pinning succeeds. Because the request code is always 0 and
     * FLAG_UPDATE_CURRENT is set, a later request replaces the extras of an earlier pending one.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun requestPinWidget(item: WidgetBean) {
        val launcherPkg = SystemUtil.getLauncherPackage(this)
        if (launcherPkg == "com.bbk.launcher2" || launcherPkg == "com.miui.home") {
            showInstallTips()
            return
        }
        val appWidgetManager = AppWidgetManager.getInstance(this)
        var successCallback: PendingIntent? = null
        if (appWidgetManager.isRequestPinAppWidgetSupported) {
            val intent = Intent().apply {
                action = "tech.example.judourili.action.ACTION_APPWIDGET_CREATE"
                putExtra("widget_local_id", item.localId)
                putExtra("widget_size", item.size)
            }

            successCallback = PendingIntent.getBroadcast(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        // The callback stays null when the launcher does not support pin requests, which also
        // falls back to the tips.
        if (successCallback == null) {
            showInstallTips()
            return
        }

        // The provider is chosen by size code, so the pinned widget uses the layout that matches
        // the item.
        val provider = WidgetUtil.getWidgetComponent(this, item.size)
        appWidgetManager.requestPinAppWidget(provider, null, successCallback)
    }

    private fun getPendingWidgets(): HashMap<Int, String> {
        return pendingWidgets ?: HashMap<Int, String>().also {
            pendingWidgets = it
        }
    }

    /**
     * Creates and adds the fragment only on first use; the tag lets onBaseCreate find it again
     * after recreation. containerHeight may still be null at this point, before the first focus
     * change.
     */
    private fun getRecommendFragment(): WidgetRecommendFragment {
        if (recommendFragment == null) {
            recommendFragment = WidgetRecommendFragment().apply {
                adjustEmptyHeight(containerHeight)
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, this, "widget_recommend")
                    .commit()
            }
        }
        return recommendFragment!!
    }

    /**
     * Same lazy add as the recommend fragment, and it also registers this activity as the
     * fragment's click listener.
     */
    private fun getMineFragment(): WidgetMineFragment {
        if (mineFragment == null) {
            mineFragment = WidgetMineFragment().apply {
                setClickListener(this@WidgetHomeActivity)
                val fragmentManager = supportFragmentManager
                fragmentManager.beginTransaction()
                    .add(R.id.main_fragment_container, this, "widget_mine")
                    .commit()
            }
        }
        return mineFragment!!
    }

    override fun usesEventBus(): Boolean = true

    /**
     * Intent extras are read before the layout is set; widgetId defaults to 0 and widgetSize may
     * be null.
     */
    override fun onBaseCreate(bundle: Bundle?) {
        super.onBaseCreate(bundle)

        needFix = intent.getBooleanExtra("need_fix", false)
        val widgetId = intent.getIntExtra("widget_widget_id", 0)
        val widgetSize = intent.getStringExtra("widget_size")
        setContentView(R.layout.activity_widget_home)

        // After recreation the fragment manager has already restored the fragments, so they are
        // picked up by tag. Otherwise the lazy getters would add a second copy of each.
        if (bundle != null) {
            val recommend = supportFragmentManager.findFragmentByTag("widget_recommend")
            if (recommend != null) {
                recommendFragment = recommend as WidgetRecommendFragment
            }
            val mine = supportFragmentManager.findFragmentByTag("widget_mine")
            if (mine != null) {
                mineFragment = mine as WidgetMineFragment
                // The restored fragment instance gets this activity set again as its listener.
                mineFragment!!.setClickListener(this)
            }

            if (tabIndex == 0) {
                if (mineFragment != null) {
                    supportFragmentManager.beginTransaction().hide(mineFragment!!).commit()
                }
                supportFragmentManager.beginTransaction().show(getRecommendFragment()).commit()
            } else {
                if (recommendFragment != null) {
                    supportFragmentManager.beginTransaction().hide(recommendFragment!!).commit()
                }
                supportFragmentManager.beginTransaction().show(getMineFragment()).commit()
            }
        } else {
            // A fresh start always opens on the recommend tab.
            supportFragmentManager.beginTransaction().show(getRecommendFragment()).commit()
        }

        val back = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        val fix = findViewById<ActionBarItem>(R.id.view_action_bar_fix)
        val titles = listOf(
            StringUtils.getString(R.string.widget_recommend),
            StringUtils.getString(R.string.widget_mine)
        )
        // The segment starts at tabIndex so its highlight matches the fragment being shown.
        segmentControl = findViewById<SegmentControlView>(R.id.v_widget_home_segment).apply {
            setClickListener(this@WidgetHomeActivity)
            setTitles(titles)
            setIndex(tabIndex)
        }
        back.onClick {
            this@WidgetHomeActivity.finish()
        }
        // The fix button runs the same re-sync that needFix triggers automatically.
        fix.onClick {
            loadWidgets()
        }

        val filter = IntentFilter().apply {
            addAction("tech.example.judourili.action.ACTION_APPWIDGET_CREATE")
        }
        // Only this app's own pin callback may reach the receiver; Android 13 and newer take the
        // flag that keeps it unexported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(widgetReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(widgetReceiver, filter)
        }

        // Only a positive id together with a non-empty size opens the mine-widget screen.
        if (widgetId > 0 && !widgetSize.isNullOrEmpty()) {
            JumpRouter.openWidgetMine(this, widgetId, widgetSize)
        }
    }

    override fun onIndexSelected(index: Int) {
        switchTab(index)
    }

    /**
     * Selecting the current tab does nothing. The other fragment is hidden only if it was ever
     * created, and the target is created on demand.
     */
    private fun switchTab(index: Int) {
        if (tabIndex == index) {
            return
        }
        tabIndex = index
        if (index == 0) {
            if (mineFragment != null) {
                supportFragmentManager.beginTransaction().hide(mineFragment!!).commit()
            }
            supportFragmentManager.beginTransaction().show(getRecommendFragment()).commit()
        } else {
            if (recommendFragment != null) {
                supportFragmentManager.beginTransaction().hide(recommendFragment!!).commit()
            }
            supportFragmentManager.beginTransaction().show(getMineFragment()).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(widgetReceiver)
    }

    /**
     * Runs on the main thread because it touches fragments and shows toasts and dialogs. On an add
     * event, messageBody must be non-null, and its "data" entry is JSON for a WidgetBean that is
     * then offered for pinning. An edit event only refreshes the list and shows a toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.messageType) {
            MessageType.WIDGET_ADD_SUCCESS_MSG -> {
                mineFragment?.refresh()

                ToastUtils.showShort(R.string.widget_save_success)
                val data = event.messageBody!!["data"]
                data?.let {
                    val bean = Gson().fromJson(data, WidgetBean::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        requestPinWidget(bean)
                    } else {
                        showInstallTips()
                    }
                }
            }
            MessageType.WIDGET_EDIT_SUCCESS_MSG -> {
                mineFragment?.refresh()
                ToastUtils.showShort(R.string.widget_save_success)
            }
            else -> {

            }
        }
    }

    /**
     * Back on the mine tab returns to the recommend tab instead of closing; setIndex comes first
     * so the segment matches the shown fragment.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tabIndex == 1) {
                segmentControl.setIndex(0)
                switchTab(0)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Skipped while the activity is finishing, so no dialog is shown on a window that is going
     * away.
     */
    private fun showInstallTips() {
        if (!isFinishing) {
            AlertViewDialog(this, StringUtils.getString(R.string.tips),
                StringUtils.getString(R.string.widget_install_tips), null,
                StringUtils.getString(R.string.confirm)).show()
        }
    }

    /**
     * Writes the corrected record through the view model. Success also refreshes the placed
     * widget, and success or failure each count pendingCount down once, so the fix dialog still
     * appears when an update fails.
     */
    private fun bindWidget(item: WidgetDataBean, size: String) {
        widgetViewModel.updateWidgetData(item, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                val widgetId = item.widgetId!!
                WidgetUtil.updateWidget(this@WidgetHomeActivity, widgetId, size)
                pendingCount--
                showFixDialog()
            }

            override fun onFailure(e: Throwable) {
                pendingCount--
                showFixDialog()
            }
        })
    }

    /**
     * Refreshes every widget whose record was saved since the last pause, then drops the map so no
     * widget is refreshed twice.
     */
    override fun onPause() {
        super.onPause()
        pendingWidgets?.forEach {
            WidgetUtil.updateWidget(this@WidgetHomeActivity, it.key, it.value)
        }
        pendingWidgets = null
    }

    /**
     * The container height is read on each focus change because it is only known after layout; the
     * recommend fragment gets it if it exists.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val container = findViewById<FrameLayout>(R.id.main_fragment_container)
        containerHeight = container.height
        recommendFragment?.adjustEmptyHeight(containerHeight)
        if (hasFocus && needFix) {
            needFix = false
            loadWidgets()
        }
    }

    /**
     * The system adds EXTRA_APPWIDGET_ID to the pin callback's extras. Both that id and the local
     * id must be non-zero, or nothing is saved. The record is saved with dataType "sentence". On
     * success the widget is queued for refresh in onPause; getString with a default of "" gives a
     * non-null size whenever extras exist.
     */
    inner class AppWidgetBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val widgetId = intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
            val widgetSize = intent.extras?.getString("widget_size", "")
            val localId = intent.extras?.getInt("widget_local_id", 0)
            if (localId != null && localId != 0 && widgetId != null && widgetId != 0) {
                val widget = WidgetDataBean().apply {
                    this.widgetId = widgetId
                    localId?.let {
                        this.localId = it
                    }
                    dataType = "sentence"
                }
                widgetViewModel.saveWidgetData(widget, object : WidgetViewModel.ResultCallback<Boolean> {
                    override fun onSuccess(data: Boolean) {
                        getPendingWidgets()[widgetId] = widgetSize!!
                        ToastUtils.showShort(R.string.widget_install_success)
                    }

                    override fun onFailure(e: Throwable) {
                        ToastUtils.showShort(R.string.widget_install_failed)
                    }
                })
            }
        }
    }

    // Matches the stored widget data against the widgets currently placed on the home screen
    private fun loadWidgets() {
        // A run that is still counting down blocks a new one, so a second tap cannot reset
        // pendingCount in mid-run.
        if (pendingCount > 0) {
            return
        }
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val smComponent = WidgetUtil.getWidgetComponent(this, "sm")
        val mdComponent = WidgetUtil.getWidgetComponent(this, "md")
        val lgComponent = WidgetUtil.getWidgetComponent(this, "lg")
        // Widget ids currently placed on the home screen, one array for each size provider.
        val smallIds = appWidgetManager.getAppWidgetIds(smComponent)
        val middleIds = appWidgetManager.getAppWidgetIds(mdComponent)
        val largeIds = appWidgetManager.getAppWidgetIds(lgComponent)
        widgetViewModel.getAllWidgetData(object : WidgetViewModel.ResultCallback<List<WidgetDataBean>?> {
            override fun onSuccess(data: List<WidgetDataBean>?) {
                if (data==null || data.isEmpty()) {
                    ToastUtils.showShort(R.string.widget_no_install_tips)
                    return
                }
                // The count is set before any record is handled, because some branches count down
                // at once. For example, with 3 records it becomes 3, each record lowers it by one,
                // and the dialog shows when it reaches 0.
                pendingCount = data.size
                data.forEach {
                    val widgetId = it.widgetId!!
                    if (smallIds.contains(widgetId)) {
                        handleSaveResult(it, "sm")
                    } else if (middleIds.contains(widgetId)) {
                        handleSaveResult(it, "md")
                    } else if (largeIds.contains(widgetId)) {
                        handleSaveResult(it, "lg")
                    } else {
                        // A stored record whose widget id is not placed under any of the three
                        // providers goes to saveWidget.
                        saveWidget(it)
                    }
                }
            }

            override fun onFailure(e: Throwable) {

            }
        })
    }

    /**
     * A record with a positive errorCode has its error cleared, and one whose data is the string
     * "[]" has its data cleared; either is then rebound through bindWidget. Any other record only
     * needs its widget refreshed, so it counts down here straight away.
     */
    private fun handleSaveResult(it: WidgetDataBean, size: String) {
        if (it.errorCode != null && it.errorCode!! > 0) {
            it.errorCode = null
            it.errorMessage = null
            bindWidget(it, size)
        } else if (it.data == "[]") {
            it.data = null
            bindWidget(it, size)
        } else {
            WidgetUtil.updateWidget(this@WidgetHomeActivity, it.widgetId!!, size)
            pendingCount--
            showFixDialog()
        }
    }

    /**
     * Calls deleteCate for the record's widget id; success and failure both count down once, so
     * one failed call cannot block the fix dialog.
     */
    private fun saveWidget(it: WidgetDataBean) {
        widgetViewModel.deleteCate(it.widgetId, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(data: Boolean) {
                pendingCount--
                showFixDialog()
            }

            override fun onFailure(e: Throwable) {
                pendingCount--
                showFixDialog()
            }
        })
    }

    /**
     * Shows only when the last outstanding operation has finished and the activity is not
     * finishing.
     */
    private fun showFixDialog() {
        if (pendingCount == 0 && !isFinishing) {
            AlertViewDialog(this@WidgetHomeActivity, StringUtils.getString(R.string.widget_fix_title),
                StringUtils.getString(R.string.widget_fix_desc), null, StringUtils.getString(R.string.widget_confirm)
            ).show()
        }
    }

    /**
     * A null bean is ignored. Pin requests need API 26 (O) or newer; older devices get the install
     * tips.
     */
    override fun onWidgetClick(bean: WidgetBean?) {
        if (bean == null) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requestPinWidget(bean)
        } else {
            showInstallTips()
        }
    }
}
