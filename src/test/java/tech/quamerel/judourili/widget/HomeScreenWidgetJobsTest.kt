/*
 * Tests place widgets through the shadow AppWidgetManager and bind stored designs to them with
 * bind. They then replay the service starts the providers queued, using runStarted, and poll the
 * rendered views with until. startedServices drains the shadow application's queue of
 * started-service intents, so each call consumes what it returns and later calls see only newer
 * starts. Database work goes through db, which blocks until a background thread finishes it.
 */
package tech.quamerel.judourili.widget

import android.app.AlarmManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.Sentence
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.ui.splash.SplashActivity
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.WidgetUtil
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.Executors

/** Home-screen widget jobs: providers, their services and renderers, and the reconciliation with Room. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenWidgetJobsTest {

    @get:Rule
    val settled = TestBackend.settled

    private val app get() = RuntimeEnvironment.getApplication() as BaseApplication
    private val widgets get() = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() {
        // Only reading the property matters here; its value is discarded.
        TestBackend.server
        // Makes each widget update inflate fresh views, so getViewFor shows the whole latest
        // RemoteViews rather than changes applied onto an earlier layout.
        shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true)
    }

    /**
     * Runs block on a new single-thread executor and waits on get, so a failure inside it surfaces
     * here as an ExecutionException.
     */
    private fun <T> db(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Each poll first advances the main looper by 100 ms, so posted work and delayed redraws can
     * run before done is checked.
     */
    private fun until(done: () -> Boolean) = TestBackend.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Runs the service starts the providers asked for, as Android would (Robolectric hands the update to every provider). */
    private fun <T : Service> runStarted(service: Class<T>, extra: String, value: String) =
        startedServices().filter { it.component!!.className == service.name && it.getStringExtra(extra) == value }
            .forEach { Robolectric.buildService(service, it).create().startCommand(0, 1) }

    /**
     * Gives null when the current layout has no view with that id. The tests use this to tell an
     * empty or consent layout from a sentence layout.
     */
    private fun text(widgetId: Int, id: Int) = shadowOf(widgets).getViewFor(widgetId).findViewById<TextView>(id)?.text?.toString()

    /**
     * style is spliced into the JSON text as it stands, so it must be one or more complete
     * members. The new record ties widgetId to the saved design's localId with data type sentence.
     */
    private fun bind(widgetId: Int, size: String, style: String = "\"template_id\":2"): WidgetDataBean = db {
        val design = app.appDBHelper.saveWidget(Gson().fromJson("""{"name":"我的","size":"$size",$style,"element_show_random":true}""", WidgetBean::class.java))!!
        app.appDBHelper.insertWidgetData(WidgetDataBean().apply { this.widgetId = widgetId; localId = design.localId; dataType = "sentence" })
        app.appDBHelper.getWidgetData(widgetId)!!
    }

    @Test
    fun placedWidgetOffersAddThenShowsTheDaysSentence() {
        val id = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        runStarted(WidgetHandleService::class.java, "appWidgetSize", "md")
        // With no design bound yet, the provider's first render is the layout holding rl_empty.
        until { shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.rl_empty) != null }

        bind(id, "md")
        WidgetUtil.updateWidget(app, id, "md") // as the binding screens do
        // Lets the main looper run what updateWidget posted, so its service start is queued before
        // runStarted drains the queue.
        shadowOf(Looper.getMainLooper()).idle()
        runStarted(WidgetHandleService::class.java, "appWidgetSize", "md")
        until { text(id, R.id.tv_widget_content) != null }
        val stored = db { app.appDBHelper.getWidgetData(id) }!!
        // The shown text must come from the data stored for this widget, and a successful fetch
        // leaves errorCode null.
        assertTrue(stored.data!!.contains(text(id, R.id.tv_widget_content)!!))
        assertNull(stored.errorCode)
    }

    @Test
    fun randomButtonShowsALuckySentence() {
        val id = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        bind(id, "md")
        runStarted(WidgetHandleService::class.java, "appWidgetSize", "md")
        until { text(id, R.id.tv_widget_content) != null }
        val daily = db { app.appDBHelper.getWidgetData(id) }!!.data
        shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.iv_widget_random).performClick()
        runStarted(WidgetHandleService::class.java, "appWidgetSize", "md")
        // Waits for the stored data to differ from the daily data captured before the click.
        until { db { app.appDBHelper.getWidgetData(id) }!!.data != daily }
        // single fails unless the stored lucky data is an array of exactly one sentence.
        val lucky = Gson().fromJson(db { app.appDBHelper.getWidgetData(id) }!!.data, Array<Sentence>::class.java).single()
        assertEquals(lucky.content, text(id, R.id.tv_widget_content))
    }

    @Test
    fun gradientDesignWithoutItsColoursStillShowsTheSentence() {
        val id = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        bind(id, "md", "\"template_id\":5,\"background_type\":\"gradient\"")
        runStarted(WidgetHandleService::class.java, "appWidgetSize", "md")
        until { text(id, R.id.tv_widget_content) != null }
    }

    @Test
    fun honorWidgetAsksForConsentThenShowsTheDaysSentenceFromItsMidnightRefresh() {
        SPUtil.getInstance().isPrivacyAlertShowed = false
        val id = shadowOf(widgets).createWidget(HonorWidget4x2Provider::class.java, R.layout.layout_honor_widget_4_2)
        runStarted(HonorWidgetHandleService::class.java, "appWidgetSize", "md")
        until { shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.tv_widget_content) == null } // the consent guide
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        // The refresh must be set for exactly 00:00:00 local time and lie within the next 24 hours
        // (86,400,000 ms).
        assertEquals(listOf(0, 0, 0), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], at[Calendar.SECOND]))
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..86_400_000L)

        SPUtil.getInstance().isPrivacyAlertShowed = true
        // Fires the alarm's PendingIntent by hand, with consent now given, instead of waiting for
        // the clock.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        runStarted(HonorWidgetHandleService::class.java, "appWidgetSize", "md")
        until { !text(id, R.id.tv_widget_content).isNullOrEmpty() }
        assertTrue(SPUtil.getInstance().honor4x2SentenceData.contains(text(id, R.id.tv_widget_content)!!))
    }

    @Test
    fun startUpDropsRecordsOfRemovedWidgetsAndRedrawsPlacedOnes() {
        // placed is a real widget id; placed + 100 gets a stored record but no widget, so start-up
        // should delete that record.
        val placed = shadowOf(widgets).createWidget(Widget4x2Provider::class.java, R.layout.layout_widget_empty_4_2)
        val kept = bind(placed, "md")
        db { app.appDBHelper.updateWidgetData(kept.apply { errorCode = 500; errorMessage = "x" }) }
        bind(placed + 100, "md")
        startedServices() // drop the starts made so far
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null) // no Main of an earlier test
        SPUtil.getInstance().isPrivacyAlertShowed = true
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().windowFocusChanged(true).get()
        until { shadowOf(splash).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // The orphan record is gone once start-up has matched stored records against the placed
        // widgets.
        until { db { app.appDBHelper.getWidgetData(placed + 100) } == null }
        assertNull(db { app.appDBHelper.getWidgetData(placed) }!!.errorCode)
        // Each call drains the started-service queue, so the second check below sees only starts
        // made after the first.
        val redrawn = { startedServices().any { it.getIntExtra("appWidgetId", 0) == placed && it.getStringExtra("appWidgetSize") == "md" } }
        assertTrue(redrawn())
        main.recreate() // the launch is handled once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No new redraw for placed may follow recreating MainActivity.
        assertFalse(redrawn())
    }
}
