/*
 * Builds a row of element toggles (random, copy, setting and, when like is enabled, like) and
 * keeps the WidgetBean's elementShow flags in step with what is selected. Tiles are tagged with
 * their list position plus 100. Positions 0 to 3 map to elementShowRandom, elementShowCopy,
 * elementShowSetting and elementShowLike in both setWidgetBean and onElementClick. setLikeEnabled
 * must be called before setWidgetBean to take effect, and setMaxCount and setMinCount set the
 * limits a tap is checked against. Each handled tap writes the bean directly and then calls the
 * listener's onCancel.
 */
package tech.quamerel.judourili.ui.widget.config

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.WidgetBean

class WidgetElementView : LinearLayout, WidgetElementItemView.ElementClickListener {

    private var widgetBean: WidgetBean? = null

    fun setWidgetBean(bean: WidgetBean?) {
        widgetBean = bean
        // The first tile is 67dp wide and the rest 55dp; all fill the row height and have a 10dp
        // start margin.
        val ele1viewwidth = SizeUtils.dp2px(67f)
        val viewwidth = SizeUtils.dp2px(55f)
        val space = SizeUtils.dp2px(10f)
        val list = mutableListOf(
            R.string.widget_element_random,
            R.string.widget_element_copy,
            R.string.widget_element_setting
        ).apply {
            // Like is appended last, so it lands at index 3, which is the else branch of the
            // position switches below.
            if (likeEnabled) {
                add(R.string.widget_element_like)
            }
        }
        list.forEachIndexed { index, stringRes ->
            val itemView = WidgetElementItemView(context).apply {
                tag = index + 100
                setClickListener(this@WidgetElementView)
                setElementName(stringRes)
                // A tile starts selected only when the bean's matching flag is true; a null bean
                // leaves all tiles unselected.
                when (index) {
                    0 -> {
                        if (widgetBean?.elementShowRandom == true) {
                            setItemSelected(true)
                        }
                    }
                    1 -> {
                        if (widgetBean?.elementShowCopy == true) {
                            setItemSelected(true)
                        }
                    }
                    2 -> {
                        if (widgetBean?.elementShowSetting == true) {
                            setItemSelected(true)
                        }
                    }
                    else -> {
                        if (widgetBean?.elementShowLike == true) {
                            setItemSelected(true)
                        }
                    }
                }
            }
            container.addView(itemView)
            val params: LayoutParams = LayoutParams(if (index == 0) ele1viewwidth else viewwidth, -1).apply {
                marginStart = space
            }
            itemView.layoutParams = params
        }
    }

    private var listener: WidgetConfigListener? = null
    /**
     * Both limits default to 1, which puts onElementClick in single-select mode until setMaxCount
     * changes it.
     */
    private var maxCount: Int = 1
    private var minCount: Int = 1
    private var likeEnabled = true
    private lateinit var container: LinearLayout

    constructor(context: Context) : super(context, null, 0) {
        clipChildren = false
        clipToPadding = false
        orientation = VERTICAL
        container = View.inflate(context, R.layout.layout_widget_config_element_view, this)
            .findViewById(R.id.ll_widget_config_element)
    }

    fun setListener(listener: WidgetConfigListener) {
        this.listener = listener
    }

    fun setMaxCount(count: Int) {
        maxCount = count
    }

    fun setMinCount(count: Int) {
        minCount = count
    }

    override fun onElementClick(elementIndex: Int) {
        // A maxCount of 0 ignores every tap: no tile changes and the listener is not called.
        if (maxCount == 0) return
        if (maxCount == 1) {
            // 单选
            val originIndex = elementIndex - 100
            // Walks all four positions whether or not like was added. Missing tiles are skipped by
            // the safe call, but the bean flag for every position other than the tapped one is
            // still set false, so after a tap at most one flag is true. Example: tapping copy (tag
            // 101) while random is selected clears random at 0, selects copy at 1, then clears
            // setting and like.
            for (index in 0 until 4) {
                if (originIndex != index) {
                    container.findViewWithTag<WidgetElementItemView>(index + 100)
                        ?.setItemSelected(false)
                    when (index) {
                        0 -> widgetBean?.elementShowRandom = false
                        1 -> widgetBean?.elementShowCopy = false
                        2 -> widgetBean?.elementShowSetting = false
                        else -> widgetBean?.elementShowLike = false
                    }
                } else {
                    val itemView = container.findViewWithTag<WidgetElementItemView>(index + 100)
                    // When the clicked item is already selected and minCount > 0, it stays
                    // selected and the min-limit tip, with NUM replaced by minCount, goes to
                    // ToastUtils.showShort. With minCount 0 it is cleared, which leaves nothing selected.
                    if (itemView?.isItemSelected() == true) {
                        if (minCount > 0) {
                            ToastUtils.showShort(
                                StringUtils.getString(R.string.widget_element_min_limit_tips)
                                    .replace("NUM", minCount.toString())
                            )
                        } else {
                            itemView?.setItemSelected(false)
                            when (index) {
                                0 -> widgetBean?.elementShowRandom = false
                                1 -> widgetBean?.elementShowCopy = false
                                2 -> widgetBean?.elementShowSetting = false
                                else -> widgetBean?.elementShowLike = false
                            }
                        }
                    } else {
                        itemView?.setItemSelected(true)
                        when (index) {
                            0 -> widgetBean?.elementShowRandom = true
                            1 -> widgetBean?.elementShowCopy = true
                            2 -> widgetBean?.elementShowSetting = true
                            else -> widgetBean?.elementShowLike = true
                        }
                    }
                }
            }
            // Called after every single-select tap, including one that only showed the min-limit
            // tip.
            listener?.onCancel()
        } else {
            // 多选
            val originIndex = elementIndex - 100
            // Counts selected tiles other than the tapped one; this number drives both limit
            // checks below.
            var selectedNum = 0
            for (index in 0 until 4) {
                if (originIndex != index) {
                    if (container.findViewWithTag<WidgetElementItemView>(index + 100)?.isItemSelected() == true) {
                        selectedNum++
                    }
                }
            }
            // Looked up by the raw tag, while originIndex picks the bean flag.
            val itemView = container.findViewWithTag<WidgetElementItemView>(elementIndex)
            if (itemView?.isItemSelected() == true) {
                // Deselecting is refused only when the tapped tile is the last selected one and
                // minCount is above zero; otherwise the tile and its flag are cleared.
                if (minCount > 0 && selectedNum == 0) {
                        ToastUtils.showShort(StringUtils.getString(R.string.widget_element_min_limit_tips).replace("NUM", minCount.toString()))
                } else {
                    itemView?.setItemSelected(false)
                    when (originIndex) {
                        0 -> widgetBean?.elementShowRandom = false
                        1 -> widgetBean?.elementShowCopy = false
                        2 -> widgetBean?.elementShowSetting = false
                        else -> widgetBean?.elementShowLike = false
                    }
                }
            } else {
                // Example: with maxCount 2 and two other tiles selected, selectedNum is 2, so the
                // tap is refused and the max tip shows with NUM replaced by 2.
                if (selectedNum == maxCount) {
                    ToastUtils.showShort(StringUtils.getString(R.string.widget_element_max_limit_tips).replace("NUM", maxCount.toString()))
                } else {
                    itemView?.setItemSelected(true)
                    when (originIndex) {
                        0 -> widgetBean?.elementShowRandom = true
                        1 -> widgetBean?.elementShowCopy = true
                        2 -> widgetBean?.elementShowSetting = true
                        else -> widgetBean?.elementShowLike = true
                    }
                }
            }
            listener?.onCancel()
        }
    }

    /**
     * Read only while setWidgetBean builds the list, so changing it afterwards does not add or
     * remove the like tile.
     */
    fun setLikeEnabled(enabled: Boolean) {
        likeEnabled = enabled
    }
}
