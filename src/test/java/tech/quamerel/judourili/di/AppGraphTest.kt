/*
 * Checks that the Dagger graph built by BaseApplication gives one activity and its fragment the
 * same ViewModel factory, and that both can create a WidgetViewModel. It then writes a list
 * through the JSON cache into the app's Room database and reads it back.
 */
package tech.quamerel.judourili.di

import androidx.lifecycle.ViewModelProvider
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.quamerel.judourili.TestBackend
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.ui.widget.WidgetHomeActivity
import tech.quamerel.judourili.ui.widget.WidgetRecommendFragment
import tech.quamerel.judourili.viewmodel.WidgetViewModel

/** The app's Dagger graph (app.di.DaggerAppComponent, built by BaseApplication) serves screens and Room. */
@RunWith(RobolectricTestRunner::class)
class AppGraphTest {

    @get:Rule
    val settled = TestBackend.settled

    @Test
    fun graphInjectsActivityAndFragmentFactoriesAndRoomStoresACachedRow() {
        // Reads the lazy server so that it runs and judou.api.base is set before the activity is
        // created.
        TestBackend.server
        val app = RuntimeEnvironment.getApplication() as BaseApplication
        val activity = Robolectric.buildActivity(WidgetHomeActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentByTag("widget_recommend") as WidgetRecommendFragment
        // assertSame checks identity, so the activity and its fragment must receive one factory
        // object, not two equal ones.
        assertSame(activity.viewModelFactory, fragment.viewModelFactory)
        assertNotNull(ViewModelProvider(activity, activity.viewModelFactory)[WidgetViewModel::class.java])
        assertNotNull(ViewModelProvider(fragment, fragment.viewModelFactory)[WidgetViewModel::class.java])

        var read: List<String>? = null
        // The read starts inside the subscriber, so it begins only after the list has gone through
        // the caching transformer under the key graph_test; the TypeToken lets Gson rebuild a
        // List<String>.
        Observable.just(listOf("床前明月光", "疑是地上霜"))
            .compose(JsonCacheHelper.cacheTransformer(true, "graph_test", app.appDBHelper))
            .subscribe { JsonCacheHelper.cacheObservable("graph_test", app.appDBHelper, object : TypeToken<List<String>>() {}).subscribe { read = it } }
        // The cache answers asynchronously, so the test runs the main looper until read is set
        // instead of asserting at once.
        TestBackend.waitFor { read != null }
        assertEquals(listOf("床前明月光", "疑是地上霜"), read)
    }
}
