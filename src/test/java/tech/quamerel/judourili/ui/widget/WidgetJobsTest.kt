/*
 * Robolectric tests of the widget centre, covering saved designs, placing and binding widgets, fix
 * mode, the editor and the auto-start guide. Designs and widget records go through app.appDBHelper
 * only inside db, which runs them on a background thread and waits. Screens are built with
 * Robolectric, and placed widgets come from the AppWidgetManager shadow. After an action, the test
 * checks three things: the database record, the toast text, and the service intents carrying
 * appWidgetId and appWidgetSize. setUp touches TestBackend.server before each test, and until lets
 * main-looper time pass while it waits, so lists fed by the database or the server can lay out.
 */
package tech.quamerel.judourili.ui.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.member.MemberActivity
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.network.RequestUtil
import tech.quamerel.judourili.ui.add.Drive
import tech.quamerel.judourili.ui.toastText
import tech.quamerel.judourili.widget.Widget4x2Provider
import java.time.Duration
import java.util.concurrent.Executors

/** Widget centre jobs through the widget screens, Room and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    /**
     * app and widgets are getters, so each use asks Robolectric for the current application and
     * manager again.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication
    private val widgets get() = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() {
        TestBackend.server
    }

    /**
     * The block runs on a new single-thread executor, and get() blocks until it returns, so
     * database calls stay off the main thread. An exception thrown in the block comes back wrapped
     * in an ExecutionException.
     */
    private fun <T> db(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * The design is built from JSON with the name "我的" + size, template 1 and free unlock. [extra]
     * is spliced in before the closing brace, so it must start with a comma: ",\"font_size\":14"
     * ends the object with ,"font_size":14. The `!!` throws if saveWidget returns null.
     */
    private fun saveDesign(size: String, extra: String = ""): WidgetBean = db {
        app.appDBHelper.saveWidget(Gson().fromJson("""{"name":"我的$size","size":"$size","template_id":1,"unlock_method":"free"$extra}""", WidgetBean::class.java))!!
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Waits for the app's database and server work, letting the main looper's clock run so lists lay out. */
    private fun until(done: () -> Boolean) = TestBackend.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Collects every view under this one whose text contains [text], compared case-insensitively
     * under FIND_VIEWS_WITH_TEXT; the list is empty if none matches.
     */
    private fun View.withText(text: String): List<View> = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }

    /**
     * Takes started-service intents until the shadow returns null, which also empties the queue,
     * so calling it and dropping the result discards earlier starts.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * The home screen is returned as its controller so that callers can pause it. With mineTab,
     * the first view containing the "mine" tab title is clicked. Otherwise the method waits for
     * the recommended list to show "每日一句".
     */
    private fun openHome(mineTab: Boolean) = Robolectric.buildActivity(WidgetHomeActivity::class.java).setup().also {
        val root = it.get().window.decorView
        idle()
        if (mineTab) root.withText(app.getString(R.string.widget_mine))[0].performClick() else until { root.withText("每日一句").isNotEmpty() }
        idle()
    }

    /** Taps a category's first style in the widget centre; returns the editor Intent it starts. */
    private fun openRecommendedStyle(category: Int): Intent {
        val home = openHome(false).get()
        val list = home.findViewById<RecyclerView>(R.id.rv_base_list)
        // Category n sits at adapter position n + 1. The list is scrolled there first, because
        // findViewHolderForAdapterPosition returns null for positions that are not bound.
        list.scrollToPosition(category + 1)
        idle()
        list.findViewHolderForAdapterPosition(category + 1)!!.itemView.let {
            (if (category == 0) it.findViewById(R.id.cl_widget_recommend_small_container) else it.findViewById<View>(R.id.cl_widget_recommend_medium_container)).performClick()
        }
        return shadowOf(home).nextStartedActivity
    }

    @Test
    fun pinASavedDesignFromTheWidgetCentre() {
        val design = saveDesign("md")
        val controller = openHome(true)
        until { controller.get().window.decorView.withText("我的md").isNotEmpty() }
        // Pin requests are switched on in the shadow before the install tap; single() then
        // requires exactly one placed Widget4x2Provider widget.
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        controller.get().findViewById<View>(R.id.tv_widget_mine_item_install).performClick()
        val placed = widgets.getAppWidgetIds(ComponentName(app, Widget4x2Provider::class.java)).single()
        until { toastText() == app.getString(R.string.widget_install_success) } // the record is saved and the widget awaits its update
        assertEquals(design.localId, db { app.appDBHelper.getWidgetData(placed) }!!.localId)
        startedServices() // drop the starts made so far
        // Only the intents started after the queue was drained are examined, so the service start
        // must come from pausing the home screen.
        controller.pause()
        idle()
        assertTrue(startedServices().any { it.getIntExtra("appWidgetId", 0) == placed && it.getStringExtra("appWidgetSize") == "md" })
    }

    @Test
    fun fixModeClearsWidgetErrorsAndDropsRecordsOfRemovedWidgets() {
        val design = saveDesign("md")
        val placed = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        // Two records are planted: one for the placed widget with errorCode 500, and one for the
        // id placed + 100, which has no widget behind it.
        db { app.appDBHelper.insertWidgetData(WidgetDataBean().apply { widgetId = placed; localId = design.localId; errorCode = 500 }) }
        db { app.appDBHelper.insertWidgetData(WidgetDataBean().apply { widgetId = placed + 100; localId = design.localId }) }
        // the error widget's link: judou://widget/home?fix=true
        Robolectric.buildActivity(WidgetHomeActivity::class.java, Intent(app, WidgetHomeActivity::class.java).putExtra("need_fix", true))
            .setup().windowFocusChanged(true)
        until { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_alert_view_title)?.text == app.getString(R.string.widget_fix_title) }
        // After the fix, the placed widget's record stays with its error cleared, and the record
        // without a widget is gone.
        assertNull(db { app.appDBHelper.getWidgetData(placed) }!!.errorCode)
        assertNull(db { app.appDBHelper.getWidgetData(placed + 100) })
    }

    @Test
    fun recommendedMemberStyleShowsItsLockAndOpensTheEditor() {
        val home = openHome(false).get()
        val list = home.findViewById<RecyclerView>(R.id.rv_base_list)
        // Adapter position 2 is category 1 under the n + 1 layout, the member style, whose unlock
        // icon must be visible.
        list.scrollToPosition(2)
        idle()
        val night = list.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals(View.VISIBLE, night.findViewById<View>(R.id.iv_widget_recommend_unlock).visibility)
        night.findViewById<View>(R.id.cl_widget_recommend_medium_container).performClick()
        // The editor receives the style as the "widget_data" parcelable; name "中号·夜" and template
        // 5 identify which style was clicked.
        val style = shadowOf(home).nextStartedActivity.getParcelableExtra<WidgetBean>("widget_data")!!
        assertEquals("中号·夜", style.name)
        assertEquals(5, style.templateId)
    }

    @Test
    fun deleteASavedDesign() {
        val design = saveDesign("sm")
        val home = openHome(true).get()
        until { home.window.decorView.withText("我的sm").isNotEmpty() }
        home.findViewById<View>(R.id.cl_widget_mine_small_container).performLongClick()
        // A long press opens an action sheet whose entries are found by tag. Tag 2 is the one
        // followed by a confirm dialog and then deletion of the design.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_action_sheet).findViewWithTag<View>(2).performClick()
        idle()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_alert_view_confirm).performClick()
        until { home.window.decorView.withText(app.getString(R.string.widget_empty_tips)).isNotEmpty() }
        assertNull(db { app.appDBHelper.getWidget(design.localId) })
    }

    @Test
    fun aSavedDesignWithOneFontSizeOpensInTheEditor() {
        saveDesign("sm", ",\"can_change_font_size\":true,\"font_size_options\":[14],\"font_size\":14")
        val home = openHome(true).get()
        until { home.window.decorView.withText("我的sm").isNotEmpty() }
        home.findViewById<View>(R.id.cl_widget_mine_small_container).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ll_action_sheet).findViewWithTag<View>(1).performClick()
        idle()
        val editor = Robolectric.buildActivity(WidgetEditActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        idle()
        // With a single font size option of 14, the editor must still lay out the font size slider
        // at a non-zero width.
        assertTrue(editor.findViewById<View>(R.id.v_widget_config_font_size).width > 0)
    }

    @Test
    fun designAndSaveAWidget() {
        val editor = Robolectric.buildActivity(WidgetEditActivity::class.java, openRecommendedStyle(0)).setup().get()
        editor.findViewById<EditText>(R.id.et_widget_config_name).setText("晨读")
        val slider = editor.findViewById<View>(R.id.v_widget_config_font_size)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) // tap the largest size
            // The down and up events land at x = width − 1, the slider's right edge, which the
            // save records as font size 18.
            slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.width - 1f, 1f, 0))
        idle()
        editor.findViewById<View>(R.id.cl_widget_edit_save_container).performClick()
        until { editor.isFinishing }
        // single() requires exactly one saved design, the one from this editor.
        val saved = db { app.appDBHelper.getAllWidgets() }!!.single()
        assertEquals("晨读", saved.name)
        assertEquals("sm", saved.size)
        assertEquals(18, saved.fontSize)
    }

    @Test
    fun memberStyleAsksForMembershipInsteadOfSavingUntilMembershipIsPaid() {
        Drive.newUser()
        val editor = Robolectric.buildActivity(WidgetEditActivity::class.java, openRecommendedStyle(1)).setup().get()
        idle()
        editor.findViewById<View>(R.id.cl_widget_edit_save_container).performClick()
        // For a new user without membership, saving a member style starts MemberActivity and
        // writes nothing to the database.
        assertEquals(MemberActivity::class.java.name, shadowOf(editor).nextStartedActivity.component!!.className)
        assertTrue(db { app.appDBHelper.getAllWidgets() }.isNullOrEmpty())

        val payment = RequestUtil.getInstance().messageApi
        // Membership is granted on the server: an order is created, marked paid, then checked, and
        // the user returned is saved as the session. The same editor's second save then succeeds.
        val order = payment.createOrder("member_product", 1, null).blockingFirst().orderNumber!!
        TestBackend.server.markOrderPaid(order)
        UserSessionUtil.saveUser(payment.checkPayment(order, "wxpay").blockingFirst())
        idle()
        editor.findViewById<View>(R.id.cl_widget_edit_save_container).performClick()
        until { editor.isFinishing }
        assertEquals(1, db { app.appDBHelper.getAllWidgets() }!!.size)
    }

    @Test
    fun bindASavedDesignToAPlacedWidget() {
        val design = saveDesign("md")
        val placed = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        // The placed widget's "add" link opens the widget centre with its id, which opens the list of saved designs.
        val home = Robolectric.buildActivity(WidgetHomeActivity::class.java,
            Intent(app, WidgetHomeActivity::class.java).putExtra("widget_widget_id", placed).putExtra("widget_size", "md")).setup().get()
        val mine = Robolectric.buildActivity(WidgetMineActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        until { mine.window.decorView.withText("我的md").isNotEmpty() }
        // Drains the service starts made while the screens opened, so the final check sees only
        // starts that follow the install tap.
        startedServices()
        idle()
        mine.findViewById<View>(R.id.tv_widget_mine_item_install).performClick()
        until { mine.isFinishing }
        // Installing binds the placed widget's id to the saved design's localId and finishes the
        // list screen.
        assertEquals(design.localId, db { app.appDBHelper.getWidgetData(placed) }!!.localId)
        assertTrue(startedServices().any { it.getIntExtra("appWidgetId", 0) == placed && it.getStringExtra("appWidgetSize") == "md" })
    }

    @Test
    fun widgetGuideOffersAutoStartAndReportsWhenNoVendorPageExists() {
        val setting = Robolectric.buildActivity(WidgetSettingActivity::class.java).setup().get()
        idle()
        var row = setting.window.decorView.withText(app.getString(R.string.widget_setting_open_auto_restart))[0]
        // Walks up from the auto-restart title to its R.id.cl_setting_item_content row, because
        // the click is handled on the row.
        while (row.id != R.id.cl_setting_item_content) row = row.parent as View
        row.performClick()
        // Under Robolectric the tap ends in an alert whose description is open_white_list_failed.
        assertEquals(app.getString(R.string.open_white_list_failed),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_alert_view_desc).text.toString())
    }
}
