/*
 * Shows a settings list of four rows: a header, notification status, auto-restart, and an
 * ignore-battery-optimization switch. The current system states are read in onPreInit, and again
 * in onResume after the user comes back from any system screen this activity opened. The list is
 * rebuilt only when the notification or battery state has actually changed. Clicks and switch
 * changes reach the activity through SettingItemClickListener, which SettingItemBinder receives in
 * setupAdapter. Those callbacks start system intents and never write the states directly; the
 * states are only updated from the queries.
 */
package tech.quamerel.judourili.ui.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NotificationUtils
import com.blankj.utilcode.util.StringUtils
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.SettingBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.setting.SettingItemBinder
import tech.quamerel.judourili.ui.setting.SettingItemClickListener
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.whitelist.WhiteListHelper

class WidgetSettingActivity : BaseActivity(), SettingItemClickListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MultiTypeAdapter
    private lateinit var totalItems: ArrayList<SettingBean>
    /**
     * Last known result of queryIgnoreBatteryOptimization, with a null result stored as false.
     */
    private var ignoreBatteryOptimization: Boolean = false
    /**
     * Read once when the activity is constructed and afterwards updated only by onResume.
     */
    private var enabledNotification: Boolean = NotificationUtils.areNotificationsEnabled()

    /**
     * A single instance is kept across rebuilds, so its checked value carries into every list that
     * refreshItems creates.
     */
    private val ignoreBatteryOptimizeItem = SettingBean(
        1,
        R.string.widget_setting_ignore_battery_optimize,
        null,
        false,
        false,
        true
    )

    override fun onResume() {
        super.onResume()
        // 检查电池优化和通知状态是否发生变动
        val notificationEnabled = NotificationUtils.areNotificationsEnabled()
        // This local shadows the field, which is why the lines below use this. to reach the stored
        // value.
        val ignoreBatteryOptimization = queryIgnoreBatteryOptimization() ?: false
        var changed = false
        if (enabledNotification != notificationEnabled) {
            changed = true
            enabledNotification = notificationEnabled
        }
        if (this.ignoreBatteryOptimization != ignoreBatteryOptimization) {
            changed = true
            this.ignoreBatteryOptimization = ignoreBatteryOptimization
            ignoreBatteryOptimizeItem.checked = ignoreBatteryOptimization
        }
        // Returning from a screen that changed nothing triggers no rebuild; a change in either
        // state rebuilds the whole list once.
        if (changed) {
            refreshItems()
        }
    }


    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        setContentView(R.layout.activity_widget_setting)

        recyclerView = findViewById(R.id.rv_setting)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val viewActionBarBack = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        viewActionBarBack.setOnClickListener { finish() }

        totalItems = ArrayList()

        ignoreBatteryOptimization = queryIgnoreBatteryOptimization() ?: false
        ignoreBatteryOptimizeItem.checked = ignoreBatteryOptimization

        setupAdapter()
        refreshItems()
    }

    private fun setupAdapter() {
        // This registers one item class with two binders; inside apply, this@WidgetSettingActivity
        // is needed because plain this is the adapter.
        adapter = MultiTypeAdapter().apply {
            register(SettingBean::class.java)
                .to(
                    WidgetSettingHeaderBinder(),
                    SettingItemBinder(this@WidgetSettingActivity)
                )
                .withClassLinker { _, t ->
                    if (t.type == 0) {
                        // Items with type 0 go to the header binder, and every other type value
                        // goes to SettingItemBinder.
                        WidgetSettingHeaderBinder::class.java
                    } else {
                        SettingItemBinder::class.java
                    }
                }
        }
    }

    private fun queryIgnoreBatteryOptimization(): Boolean? {
        // If the service is missing, the method returns null, which every caller treats as not
        // ignoring optimizations.
        val powerManager: PowerManager? = getSystemService(Context.POWER_SERVICE) as PowerManager?
        return powerManager?.isIgnoringBatteryOptimizations(packageName)
    }

    private fun requestIgnoreBatteryOptimization() {
        try {
            val intent = Intent(
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            ).apply {
                // The package URI names this app as the target of the system request.
                data = Uri.parse("package:" + packageName)
            }
            startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun refreshItems() {
        // The status text reflects enabledNotification as last read, not a fresh query.
        val notificationStatus = if (enabledNotification) StringUtils.getString(R.string.widget_setting_opened) else StringUtils.getString(R.string.widget_setting_not_opened)
        val items = arrayListOf(
            SettingBean(
                0,
                null,
                null,
                false,
                false,
                false
            ),
            SettingBean(
                1,
                R.string.widget_setting_open_push,
                notificationStatus,
                true,
                true,
                false
            ),
            SettingBean(
                1,
                R.string.widget_setting_open_auto_restart,
                null,
                true,
                false,
                false
            ),
            ignoreBatteryOptimizeItem
        )
        // The list is replaced in full, its contents are reloaded, and the adapter is reattached
        // on every call.
        totalItems.clear()
        totalItems.addAll(items)
        adapter.setItems(totalItems)
        adapter.notifyDataSetChanged()
        recyclerView.adapter = adapter
    }

    override fun onItemSelected(item: SettingBean) {

    }

    override fun onItemClicked(item: SettingBean) {
        // Items not marked selectable ignore clicks entirely.
        if (!item.selectable) {
            return
        }
        when (item.title) {
            // 开启推送
            R.string.widget_setting_open_push -> if (!enabledNotification) {
                JumpRouter.openNotificationSettings(this)
            }
            // 开启自动重启
            R.string.widget_setting_open_auto_restart -> WhiteListHelper.openWhiteList(this)
        }
    }

    override fun onSwitchChanged(item: SettingBean, checked: Boolean) {
        when (item.title) {
            // 忽略电池优化
            R.string.widget_setting_ignore_battery_optimize -> {
                // Turning the switch off sends no request. The rebuild redraws the switch from
                // ignoreBatteryOptimizeItem.checked, which is unchanged here, so it shows the last
                // queried state until onResume reads a new one.
                if (checked) {
                    requestIgnoreBatteryOptimization()
                }
                refreshItems()
            }
        }
    }

    override fun onExtraAction() {

    }

    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, WidgetSettingActivity::class.java))
        }
    }

}
