/*
 * Shows two or three tab labels above a sliding indicator bar and switches tabs on touch. A touch
 * down in onInterceptTouchEvent picks the tab from its x position and posts that index to a
 * SafeHandler after 150 ms. handleMsg drops the message if setTranslationY has run since the touch
 * or the index is not below tabCount, and otherwise asks the TabChangeListener before
 * moveIndicator animates the bar and recolours the labels. setTabs must run before touches arrive,
 * since it sets tabCount and the widths that the position and animation maths use.
 */
package tech.quamerel.judourili.ui.user

import android.content.Context
import android.graphics.Color
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.TranslateAnimation
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils

import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.SafeHandler

class UserDetailTabView(context: Context, attrs: AttributeSet) :
    ConstraintLayout(context, attrs, 0), SafeHandler.MessageListener {

    private lateinit var tab1Text: TextView
    private lateinit var tab2Text: TextView
    private lateinit var tab3Text: TextView
    private lateinit var bottomBar: View

    private var tabChangeListener: TabChangeListener? = null
    private var currentIndex = 0
    private var tabCount = 0

    /**
     * Set by every setTranslationY call and cleared on each touch down, so a tab switch still
     * pending is dropped if the view is moved during the 150 ms delay.
     */
    private var translationLocked = false

    /**
     * Pixel widths filled in by setTabs, which stay zero until it runs.
     */
    private var tabWidth = 0
    private var indicatorOffset = 0
    private var indicatorWidth = 0

    private var handler: SafeHandler? = null

    init {
        val view = inflate(context, R.layout.layout_user_detail_tab, this)
        tab1Text = view.findViewById(R.id.tv_user_detail_tab_1)
        tab2Text = view.findViewById(R.id.tv_user_detail_tab_2)
        tab3Text = view.findViewById(R.id.tv_user_detail_tab_3)
        bottomBar = view.findViewById(R.id.view_bottom_bar)
    }

    /**
     * Creates the handler on the first touch, with this view as its message listener.
     */
    private fun ensureHandler(): SafeHandler {
        if (null == handler) {
            handler = SafeHandler(this)
        }
        return handler!!
    }

    /**
     * Records the new index first, then slides the bar and recolours the labels; it does not
     * consult the listener, so each caller decides whether the move is allowed.
     */
    private fun moveIndicator(from: Int, to: Int) {
        currentIndex = to
        val fromX = from * tabWidth + (tabWidth - indicatorWidth) / 2 - indicatorOffset
        val toX = to * tabWidth + (tabWidth - indicatorWidth) / 2 - indicatorOffset
        val translateAnimation = TranslateAnimation(fromX.toFloat(),
            toX.toFloat(),
            0f,
            0f)
        translateAnimation.duration = 250
        translateAnimation.repeatCount = 0
        // fillAfter holds the bar at its end position after 250 ms, but the real x never changes,
        // so each animation starts from a position computed from the old index rather than from
        // where the bar is drawn.
        translateAnimation.fillAfter = true
        bottomBar.startAnimation(translateAnimation)
        // The selected label gets one colour and the other two get the other, and an index outside
        // 0..2 changes no colours.
        when (currentIndex) {
            0 -> {
                tab1Text.setTextColor(Color.parseColor("#474A4D"))
                tab2Text.setTextColor(Color.parseColor("#666666"))
                tab3Text.setTextColor(Color.parseColor("#666666"))
            }
            1 -> {
                tab1Text.setTextColor(Color.parseColor("#666666"))
                tab2Text.setTextColor(Color.parseColor("#474A4D"))
                tab3Text.setTextColor(Color.parseColor("#666666"))
            }
            2 -> {
                tab1Text.setTextColor(Color.parseColor("#666666"))
                tab2Text.setTextColor(Color.parseColor("#666666"))
                tab3Text.setTextColor(Color.parseColor("#474A4D"))
            }
        }
    }

    override fun handleMsg(msg: Message) {
        if (translationLocked) {
            return
        } //滚动中拦截所有点击事件

        val what = msg.what

        // The touch handler maps any x past the second tab to index 2, so with two tabs this check
        // discards taps on the hidden third slot.
        if (what < tabCount) {
            switchToIndex(what)
        }
    }

    private fun switchToIndex(index: Int) {
        if (currentIndex == index) {
            return
        }
        // A null listener makes this comparison false, so no switch happens until
        // setOnClickListener has been called.
        if (tabChangeListener?.allowTabChange(index) == true) {
            val from = currentIndex
            moveIndicator(from, index)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the delayed tab message so that it cannot switch tabs after the view has left the
        // window.
        handler?.removeCallbacksAndMessages(null)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (ev?.action == MotionEvent.ACTION_DOWN) {
            val eventX = ev.x
            // The hit width comes from the view's own width, while setTabs sizes the indicator
            // from the screen width. For example, three tabs on a 900 px view give a target of
            // 300, so x = 450 selects index 1.
            val target = width / tabCount
            translationLocked = false
            val index = when {
                eventX >= 0 && eventX < target -> 0
                eventX >= target && eventX < 2 * target -> 1
                else -> 2
            }
            ensureHandler().sendEmptyMessageDelayed(index, 150)
            // The gesture is intercepted only while the view is translated, but the delayed
            // message is posted in either case.
            translationY != 0f
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * Programmatic selection that skips both the listener's allowTabChange check and the
     * translation lock.
     */
    fun setIndex(index: Int) {
        if (currentIndex == index) {
            return
        }
        moveIndicator(currentIndex, index)
    }

    fun setOnClickListener(clickListener: TabChangeListener) {
        tabChangeListener = clickListener
    }

    fun setTabs(tabs: List<Int>) {
        // Fewer than two tabs leaves the view unchanged; the entries are string resource ids, and
        // only the first three get a label.
        if (tabs.size < 2) {
            return
        }
        tabCount = tabs.size
        tabWidth = ScreenUtils.getScreenWidth() / tabCount
        tab1Text.setText(tabs[0])
        tab2Text.setText(tabs[1])
        indicatorWidth = SizeUtils.dp2px(20f)
        // The centring offset inside one tab: a tabWidth of 360 and a 60 px bar give 150, which
        // sets the bar's start x and cancels out in moveIndicator.
        indicatorOffset = (tabWidth - indicatorWidth) / 2
        bottomBar.x = indicatorOffset.toFloat()
        if (tabs.size == 2) {
            tab3Text.visibility = View.GONE
        } else {
            tab3Text.visibility = View.VISIBLE
            tab3Text.setText(tabs[2])
        }
    }

    override fun setTranslationY(translationY: Float) {
        super.setTranslationY(translationY)
        // Any translation, even back to zero, blocks the pending switch until the next touch down.
        translationLocked = true
    }


    interface TabChangeListener {
        /**
         * 切换tab时检测是否允许切换
         * @param index 待切换到的目标序号
         * @return true允许切换，false禁止切换
         */
        fun allowTabChange(index: Int): Boolean
    }

}
