/*
 * Base Dagger fragment that gives subclasses a lazily built progress HUD and Umeng page tracking.
 * Tracking starts when the view is created and follows onHiddenChanged after that, with the
 * pageStarted flag keeping onPageStart and onPageEnd calls paired. The HUD is created on first
 * showHud and dismissed again in onDestroy.
 */
package tech.quamerel.judourili.ui.main

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.StringUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.umeng.analytics.MobclickAgent
import dagger.android.support.DaggerFragment

open class MainBaseFragment : DaggerFragment() {

    private var isViewCreated = false
    private var progressHud: KProgressHUD? = null
    /**
     * Built from the runtime class, so each subclass reports under its own class name.
     */
    private val pageName = javaClass.toString()
    /**
     * Lets startPageTracking and endPageTracking be called repeatedly; only a real change of state
     * reaches MobclickAgent, so onViewCreated followed by onHiddenChanged(false) starts the page
     * only once.
     */
    private var pageStarted = false

    open fun onInitData() {

    }

    open fun onRefreshData() {

    }

    open fun onDataReady() {

    }

    fun dismissProgressHud() {
        if (!this.isDetached) {
            progressHud?.dismiss()
        }
    }

    fun showHud(msgResId: Int) {
        // The activity null check comes first because requireActivity throws when the fragment is
        // not attached.
        if (this.activity != null && !requireActivity().isFinishing) {
            val label = StringUtils.getString(msgResId)
            // A null string from StringUtils becomes an empty label.
            getProgressHud().setLabel(label ?: "")
            getProgressHud().show()
        }
    }

    /**
     * 获取进度条 Hud实例，用来显示和隐藏进度条
     */
    private fun getProgressHud(): KProgressHUD {
        // Built once with the activity present at first use, then reused for every later show.
        if (progressHud == null) {
            progressHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(NoOpCancelListener)
        }
        return progressHud!!
    }

    /**
     * Fragment是否已创建
     */
    fun isViewCreated(): Boolean {
        return isViewCreated
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // 更新 Fragment的页面统计
        if (hidden) {
            endPageTracking()
        } else {
            startPageTracking()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissProgressHud()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isViewCreated = true
        startPageTracking()
    }

    open fun startPageTracking() {
        if (pageStarted) {
            return
        }
        pageStarted = true
        MobclickAgent.onPageStart(pageName)
    }

    open fun endPageTracking() {
        if (!pageStarted) {
            return
        }
        pageStarted = false
        MobclickAgent.onPageEnd(pageName)
    }

    /**
     * Passed to setCancellable; its onCancel does nothing, so cancelling the HUD triggers no
     * further action.
     */
    private object NoOpCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(di: DialogInterface?) {
        }
    }
}
