/*
 * Provides a horizontal font-size slider: a filled track, small and large "A" labels and a thumb
 * that shows the current value. `setItems` and `setFontSize` store the candidate sizes and the
 * chosen value. `onMeasure` turns that value into an index and positions the thumb, the filled
 * track and the large label from the measured width. A drag starts only when the press lands on
 * the thumb, and each touch maps the finger's x to the nearest index and calls `requestLayout` so
 * `onMeasure` moves the thumb. The listener hears about drag start, drag end and every changed
 * value.
 */
package tech.quamerel.judourili.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import kotlin.math.abs
import kotlin.math.roundToInt
import tech.quamerel.judourili.R

class WidgetFontSliderView(context: Context, attrs: AttributeSet) :
    FrameLayout(context, attrs) {

    /**
     * Square thumb size in pixels; half of it is the track width that reaches the thumb's centre
     * at the first position.
     */
    private val thumbSize = SizeUtils.dp2px(36f)
    /**
     * Stays 0 until a size or a list is given; `onMeasure` and `setItems` overwrite it with an
     * entry from `items`.
     */
    private var fontSize: Int = 0
    private val selectedTrack: View
    private val smallLabel: TextView
    private val largeLabel: TextView
    private val thumb: WidgetSliderThumbView

    private var dragging = false
    private var downX = 0f
    private var downY = 0f
    private var listener: OnFontSizeListener? = null

    private var items: List<Int>? = null
    private var selectedIndex: Int = 0

    init {
        clipChildren = false
        clipToPadding = false
        setBackgroundResource(R.drawable.bg_widget_edit_config_font_slider)
        selectedTrack = View(context).apply {
            setBackgroundResource(R.drawable.bg_widget_edit_config_slider_selected)
            // Starting width only; `onMeasure` widens the track to follow the thumb.
            addView(this, LayoutParams(thumbSize / 2, LayoutParams.MATCH_PARENT).apply {
                marginStart = 0
            })
        }
        smallLabel = TextView(context).apply {
            text = "A"
            textSize = 12f
            setIncludeFontPadding(false)
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(Color.parseColor("#727881"))
            val marginStart = SizeUtils.dp2px(13f)
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                this.marginStart = marginStart
            })
        }
        largeLabel = TextView(context).apply {
            text = "A"
            textSize = 16f
            setIncludeFontPadding(false)
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(Color.parseColor("#727881"))
            addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        // Added last, so the thumb draws above the track and labels.
        thumb = WidgetSliderThumbView(context).apply {
            this@WidgetFontSliderView.addView(
                this,
                LayoutParams(thumbSize, thumbSize).apply {
                    val verticalPadding = SizeUtils.dp2px(2f)
                    // Negative margins let the thumb stick out 2dp above and below; `clipChildren
                    // = false` keeps that overhang visible.
                    topMargin = -verticalPadding
                    bottomMargin = -verticalPadding
                },
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val list = items ?: return
        if (list.isEmpty()) return

        // Calculate Index
        selectedIndex = list.indexOf(fontSize)
        // A value missing from the list falls back to the first item.
        if (selectedIndex < 0) selectedIndex = 0

        // Layout Thumb
        (thumb.layoutParams as LayoutParams).run {
            // Spreads the indices over the width minus one thumb, e.g. width 336, thumb 36, 5
            // items, index 2 gives 300 * 2 / 4 = 150. With one item the divisor is forced to 1, so
            // the thumb sits at 0.
            marginStart = (measuredWidth - thumbSize) * selectedIndex / (list.size - 1).coerceAtLeast(1)
            thumb.layoutParams = this
        }
        // Snaps `fontSize` to the list entry, so an unmatched value becomes the first item.
        fontSize = list[selectedIndex]
        thumb.setText(fontSize.toString())

        // Layout Selected Track
        selectedTrack.layoutParams = (selectedTrack.layoutParams as LayoutParams).apply {
            // Ends the filled track at the thumb's centre.
            width = thumbSize / 2 + (thumb.layoutParams as LayoutParams).marginStart
        }

        // Layout Large Label
        (largeLabel.layoutParams as LayoutParams).run {
            // Pins the large label 24dp in from the right edge.
            marginStart = measuredWidth - SizeUtils.dp2px(24f)
            largeLabel.layoutParams = this
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            if (dragging) {
                listener?.onDragEnd()
            }
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                // A drag begins only if items exist and the press falls inside the thumb's current
                // bounds.
                dragging =
                    !items.isNullOrEmpty() && downX >= thumb.x && downX <= thumb.x + thumb.width && downY >= thumb.y && downY <= thumb.y + thumb.height
                if (dragging) {
                    listener?.onDragStart()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    // Ignore move event if not dragging
                    return super.onTouchEvent(event)
                }
                selectFromTouch(event, false)
            }

            MotionEvent.ACTION_UP -> {
                val slop = 5f
                // A release within 5px of the press counts as a tap and selects the tapped
                // position, whether or not a drag started.
                if (abs(downX - event.x) < slop && abs(downY - event.y) < slop) {
                    selectFromTouch(event, true)
                }
                if (!dragging) {
                    // Perform click if not dragging
                    performClick()
                    return super.onTouchEvent(event)
                }
                listener?.onDragEnd()
            }

            else -> {
                if (dragging) {
                    listener?.onDragEnd()
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    private fun selectFromTouch(event: MotionEvent, isTouchUp: Boolean) {
        val list = items ?: return
        if (list.isEmpty()) return

        // Integer width of one step, e.g. width 300 with 4 items gives 100; a touch at x 160 gives
        // 1.6, which rounds to index 2.
        val width = measuredWidth / (list.size - 1).coerceAtLeast(1)
        val newSelectedIndex =
            (event.x / width).roundToInt().coerceAtLeast(0).coerceAtMost(list.size - 1)
        if (selectedIndex != newSelectedIndex) {
            selectedIndex = newSelectedIndex
            fontSize = list[selectedIndex]
            // Moves the thumb by running `onMeasure` again with the new `fontSize`.
            requestLayout()
            // Haptic feedback fires only while dragging, not for the tap on release.
            if (!isTouchUp) {
                performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS,
                    HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING,
                )
            }
            listener?.onValueChanged(fontSize)
        }
    }

    fun setFontSize(fontSize: Int?) {
        // Null or unchanged values are ignored; the new value is matched to an index in the next
        // `onMeasure`.
        if (fontSize == null || this.fontSize == fontSize) return
        this.fontSize = fontSize
        requestLayout()
    }

    fun setItems(items: List<Int>?) {
        // A null or empty list is ignored and the previous items are kept.
        if (items.isNullOrEmpty()) return
        this.items = items
        val index = items.indexOf(fontSize)
        // If the current size is not in the new list, the old index is kept, clamped to the last
        // position, e.g. index 6 with 4 items becomes 3.
        selectedIndex = if (index >= 0) index else selectedIndex.coerceAtMost(items.size - 1)
        fontSize = items[selectedIndex]
        thumb.setText(fontSize.toString())
    }

    fun setListener(listener: OnFontSizeListener) {
        this.listener = listener
    }

    /**
     * Callbacks run on the touch path: `onDragStart` on a press on the thumb, `onValueChanged` on
     * each index change, `onDragEnd` on release or any other ending action.
     */
    interface OnFontSizeListener {

        fun onValueChanged(fontSize: Int)

        fun onDragStart()

        fun onDragEnd()
    }

}
