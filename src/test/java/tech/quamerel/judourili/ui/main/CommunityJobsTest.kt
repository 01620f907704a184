package tech.quamerel.judourili.ui.main

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tech.quamerel.judourili.R
import tech.quamerel.judourili.TestBackend

fun texts(v: android.view.View): String = when (v) {
    is TextView -> v.text.toString() + "|"
    is android.view.ViewGroup -> (0 until v.childCount).joinToString("") { texts(v.getChildAt(it)) }
    else -> ""
}

@RunWith(RobolectricTestRunner::class)
class CommunityJobsTest {

    @Test
    fun findTabListsTodaysCards() {
        TestBackend.server
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<TabBar>(R.id.main_custom_tab_bar).getItem(1).iconImageView.performClick()
        TestBackend.waitFor { (main.findViewById<RecyclerView>(R.id.rv_find)?.adapter?.itemCount ?: 0) > 2 }
        val list = main.findViewById<RecyclerView>(R.id.rv_find)
        println("count " + list.adapter!!.itemCount)
        list.measure(1080, 1920); list.layout(0, 0, 1080, 1920)
        for (i in 0 until list.childCount) println(texts(list.getChildAt(i)))
    }
}
