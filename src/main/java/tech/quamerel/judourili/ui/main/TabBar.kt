/*
 * Bottom tab bar that inflates four TabBarItem views at indexes 0 to 3, home, find, update and
 * mine. A tap on an item's icon calls selectTab, which deselects the previous item, selects the
 * new one and notifies the listener. Tapping home again while it is selected spins its icon,
 * unless home is showing an ad. The update tab's visibility follows ConfigUtil.isEnabled, read at
 * construction and re-read in refreshUpdateTab.
 */
package tech.quamerel.judourili.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import tech.quamerel.judourili.R
import tech.quamerel.judourili.util.ConfigUtil

/**
 * Custom TabBar View, It has 4 buttons assembled with TabBarItem
 * automatically deal with deselect and select logic
 */
class TabBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    interface OnTabSelectedListener {
        fun onTabSelected(tabIndex: Int)
    }

    /**
     * Starts at home without calling select here, so each item's initial look comes from its XML
     * attributes.
     */
    private var currentIndex: Int = 0
    private var tabSelectedListener: OnTabSelectedListener? = null
    private lateinit var homeItem: TabBarItem
    private lateinit var findItem: TabBarItem
    private lateinit var updateItem: TabBarItem
    private lateinit var mineItem: TabBarItem

    private var homeIsAd = false
    private var updateTabEnabled = ConfigUtil.isEnabled()

    init {

        val tabView = inflate(context, R.layout.layout_main_tab, this)
        homeItem = tabView.findViewById(R.id.main_tab_bar_item_home)
        homeItem.iconImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                selectTab(0)
            }
        })
        findItem = tabView.findViewById(R.id.main_tab_bar_item_find)
        findItem.iconImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                selectTab(1)
            }
        })
        updateItem = tabView.findViewById(R.id.main_tab_bar_item_update)
        updateItem.iconImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                selectTab(2)
            }
        })
        mineItem = tabView.findViewById(R.id.main_tab_bar_item_mine)
        mineItem.iconImageView.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                selectTab(3)
            }
        })
        // Only visibility changes; the update item stays at index 2 even when hidden.
        updateItem.visibility = if (updateTabEnabled) View.VISIBLE else View.GONE
    }

    fun refreshUpdateTab() {
        // Nothing happens unless the config value differs from the cached one.
        if (updateTabEnabled != ConfigUtil.isEnabled()) {
            // If the update tab is about to be hidden while selected, home is selected first,
            // which also notifies the listener.
            if (updateTabEnabled && currentIndex == 2) {
                selectTab(0)
            }
            updateTabEnabled = ConfigUtil.isEnabled()
            updateItem.visibility = if (updateTabEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Out-of-range indexes fall back to home, e.g. getItem(5) returns homeItem.
     */
    fun getItem(index: Int): TabBarItem {
        return when (index) {
            0 -> homeItem
            1 -> findItem
            2 -> updateItem
            3 -> mineItem
            else -> homeItem
        }
    }

    fun selectTab(index: Int) {
        if (index != currentIndex) {
            val lastItem: TabBarItem = getItem(currentIndex)
            val selectItem: TabBarItem = getItem(index)
            lastItem.deselect()
            selectItem.select()
            currentIndex = index
        } else {
            // 重复点击首页时，首页图标开始旋转
            val lastItem: TabBarItem = getItem(currentIndex)
            if (currentIndex == 0 && !homeIsAd) {
                lastItem.startSpin()
            }
        }
        // Fires for repeated taps too, so the listener sees a reselection with the same index.
        tabSelectedListener?.onTabSelected(currentIndex)
    }

    /**
     * Indexes outside 0 to 3 are ignored.
     */
    fun setRedPoint(enable: Boolean, index: Int) {
        when (index) {
            0 -> homeItem.setShowRedPoint(enable)
            1 -> findItem.setShowRedPoint(enable)
            2 -> updateItem.setShowRedPoint(enable)
            3 -> mineItem.setShowRedPoint(enable)
        }
    }

    fun stopHomeAnimation() {
        homeItem.stopSpin()
    }

    fun setHomeCurrentIsAD(currentIsAd: Boolean) {
        this.homeIsAd = currentIsAd
        homeItem.setHomeCurrentIsAD(currentIsAd)
    }

    /**
     * An overload taking OnTabSelectedListener; it does not replace View's own click listener.
     */
    fun setOnClickListener(clickListener: OnTabSelectedListener) {
        tabSelectedListener = clickListener
    }

    companion object
}
