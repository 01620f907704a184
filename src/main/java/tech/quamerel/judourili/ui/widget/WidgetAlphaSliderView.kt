/*
 * A horizontal slider for an integer between minValue and maxValue, 0 to 100 until setMin or
 * setMax, drawn as a filled bar, two end labels and a thumb showing the number. All positioning is
 * done in onMeasure from alphaValue, so the setters and touch handling only change the value and
 * call requestLayout. A press that starts on the thumb begins a drag that follows the finger, and
 * a release within 5 px of the press point jumps the value to that spot. The listener gets
 * onDragStart and onDragEnd around a drag and onValueChanged for each touch-driven value;
 * setAlphaValue clamps and does not notify.
 */
package tech.quamerel.judourili.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import tech.quamerel.judourili.R

class WidgetAlphaSliderView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    /**
     * Thumb travel is measuredWidth - thumbSize, which keeps the whole thumb inside the track.
     */
    private val thumbSize = SizeUtils.dp2px(36f)

    private var downX = 0f
    private var downY = 0f
    private var minValue = 0
    private var maxValue = 100
    private var alphaValue = 0

    /**
     * Set only when ACTION_DOWN lands inside the thumb's bounds; it gates move handling and the
     * drag-end callback.
     */
    private var dragging = false

    private val selectedBar = View(context)
    private val minLabel = TextView(context)
    private val maxLabel = TextView(context)
    private val thumb = WidgetSliderThumbView(context)

    private var listener: AlphaSliderListener? = null

    init {
        // The thumb's negative top and bottom margins push it 2dp past the container, which would
        // otherwise be clipped.
        this.clipChildren = false
        this.clipToPadding = false

        setBackgroundResource(R.drawable.bg_widget_edit_config_font_slider)

        var layoutParams: LayoutParams

        // 已滑过滑块
        selectedBar.setBackgroundResource(R.drawable.bg_widget_edit_config_slider_selected)
        addView(selectedBar)
        // Half a thumb wide, so at the minimum the fill reaches the thumb's center.
        layoutParams = LayoutParams(thumbSize / 2, LayoutParams.MATCH_PARENT)
        layoutParams.marginStart = 0
        selectedBar.layoutParams = layoutParams

        // 最小值
        minLabel.setTextSize(14f)
        minLabel.includeFontPadding = false
        minLabel.gravity = Gravity.CENTER_VERTICAL
        minLabel.setTextColor(Color.parseColor("#727881"))
        addView(minLabel)
        val minLabelMarginStart = SizeUtils.dp2px(13f)
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        layoutParams.marginStart = minLabelMarginStart
        minLabel.layoutParams = layoutParams

        // 最大值
        maxLabel.setTextSize(14f)
        maxLabel.includeFontPadding = false
        maxLabel.gravity = Gravity.CENTER_VERTICAL
        maxLabel.setTextColor(Color.parseColor("#727881"))
        addView(maxLabel)
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        maxLabel.layoutParams = layoutParams

        // 滑块
        addView(thumb)
        layoutParams = LayoutParams(thumbSize, thumbSize)
        // Lets the thumb stand slightly taller than the track.
        layoutParams.topMargin = -SizeUtils.dp2px(2f)
        layoutParams.bottomMargin = -SizeUtils.dp2px(2f)
        thumb.layoutParams = layoutParams
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        thumb.setText(alphaValue.toString())

        // Maps the value to the thumb's start margin: with min 0, max 100, value 25 and
        // measuredWidth - thumbSize of 300 px, the margin is 75 px.
        val thumbCenterX = (alphaValue - minValue).toFloat() / (maxValue - minValue).toFloat() * (measuredWidth - thumbSize)
        val thumbLayoutParams = thumb.layoutParams as LayoutParams
        thumbLayoutParams.marginStart = thumbCenterX.toInt()
        thumb.layoutParams = thumbLayoutParams

        val selectedBarLayoutParams = selectedBar.layoutParams as LayoutParams
        // The fill ends at the thumb's center.
        selectedBarLayoutParams.width = thumbLayoutParams.marginStart + thumbSize / 2
        selectedBar.layoutParams = selectedBarLayoutParams

        val maxTextLayoutParams = maxLabel.layoutParams as LayoutParams
        // Pins the max label 34dp before the right edge.
        maxTextLayoutParams.marginStart = measuredWidth - SizeUtils.dp2px(34f)
        maxLabel.layoutParams = maxTextLayoutParams
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                this.downX = event.x
                this.downY = event.y

                // Hit test against the thumb's laid-out position and size in this view's
                // coordinates.
                dragging =
                    downX >= thumb.x && downX <= thumb.x + thumb.width && downY >= thumb.y && downY <= thumb.y + thumb.height

                if (dragging) {
                    listener?.onDragStart()
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (!dragging) {
                    // Moves that did not start on the thumb fall to default handling and leave the
                    // value alone.
                    return super.onTouchEvent(event)
                }

                updateValueFromTouch(event, false)
            }

            MotionEvent.ACTION_UP -> {
                // 处理点击事件：有点击事件时，直接跳转到对应位置
                val offsetThreshold = 5.0f
                val clickX = Math.abs(downX - event.x)
                val clickY = Math.abs(downY - event.y)
                if (clickX < offsetThreshold && clickY < offsetThreshold) {
                    updateValueFromTouch(event, true)
                }

                if (!dragging) {
                    // Lets accessibility services and click listeners see the tap.
                    performClick()
                    return super.onTouchEvent(event)
                } else {
                    listener?.onDragEnd()
                }
            }

            else -> {
                // Covers ACTION_CANCEL and any other action, closing a drag that began on the
                // thumb.
                if (dragging) {
                    listener?.onDragEnd()
                }
            }
        }
        // Consuming the events keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    fun setAlphaValue(value: Int) {
        // Clamps to the current bounds: 120 with max 100 becomes 100.
        val targetValue = if (value < minValue) minValue else if (value > maxValue) maxValue else value
        this.alphaValue = targetValue
        requestLayout()
    }

    fun setListener(value: AlphaSliderListener) {
        this.listener = value
    }

    fun setMax(value: Int) {
        this.maxValue = value
        maxLabel.text = value.toString()
        requestLayout()
    }

    fun setMin(value: Int) {
        this.minValue = value
        minLabel.text = value.toString()
        requestLayout()
    }

    /**
     * Clamps the touch x to half a thumb from each edge, then inverts the onMeasure mapping: with
     * measuredWidth - thumbSize of 300 px and x at half a thumb plus 150 px, min 0 and max 100
     * give 50.
     */
    private fun updateValueFromTouch(event: MotionEvent, confirm: Boolean) {
        var centerX = event.x
        if (centerX < thumbSize.toFloat() / 2) {
            centerX = thumbSize.toFloat() / 2
        } else if (centerX > measuredWidth - thumbSize.toFloat() / 2) {
            centerX = measuredWidth - thumbSize.toFloat() / 2
        }
        // toInt truncates toward zero, so a partial step rounds down for positive ranges.
        this.alphaValue = minValue + ((centerX - thumbSize.toFloat() / 2) / (measuredWidth - thumbSize).toFloat() * (maxValue - minValue)).toInt()
        requestLayout()

        listener?.onValueChanged(alphaValue)
    }

    interface AlphaSliderListener {
        fun onDragStart()
        fun onValueChanged(value: Int)
        fun onDragEnd()
    }
}
