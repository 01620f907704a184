/*
 * Shared base for activities: it runs a fixed creation sequence, manages a lazily built progress
 * HUD, and keeps a translucent night-mode overlay in step with the stored preference. onCreate
 * calls beforeCreate and super.onCreate, forces portrait, then calls onBaseCreate, where
 * subclasses set their layout, and onPreInit. After that it configures the immersion bar and sizes
 * any view with id R.id.view_status_bar. applyNightMode relies on the immersionBar set there, and
 * onResume calls it whenever shouldSyncNightMode is true. Event bus registration and analytics
 * calls are paired across the lifecycle and controlled by overridable hooks.
 */
package tech.quamerel.judourili.ui.base

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.StringUtils
import com.gyf.immersionbar.ImmersionBar
import com.kaopiz.kprogresshud.KProgressHUD
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

import dagger.android.support.DaggerAppCompatActivity

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.ui.main.MainActivity
import tech.quamerel.judourili.util.SPUtil

/**
 * Desc: 基类Activity
 */

open class BaseActivity : DaggerAppCompatActivity() {

    /**
     * Created on first use by getProgressHud and reused afterwards; dismissProgress reads this
     * field directly, so it does nothing if no progress was ever shown.
     */
    private var progressHud: KProgressHUD? = null
    private var statusBarView: View? = null
    private var maskView: View? = null
    /**
     * The night-mode state last applied to the overlay; because it starts at false, the first sync
     * does nothing while the preference is off.
     */
    private var nightMode = false
    var immersionBar: ImmersionBar? = null
        private set


    private object EmptyCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {}
    }

    private fun getProgressHud(): KProgressHUD {
        if (progressHud == null) {
            progressHud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(EmptyCancelListener)
        }
        return progressHud!!
    }

    fun dismissProgress() {
        if (!isDestroyed) {
            progressHud?.dismiss()
        }
    }

    /**
     * 状态栏是否使用深色字体，子类可以重写
     */
    open fun useDarkStatusBarFont() = true

    /**
     * 颜色资源，默认为[R.color.colorNavigation]，子类可以重写
     */
    open fun getStatusBarColorRes() = R.color.colorNavigation

    /**
     * 各个页面是否要处理注册/注销事件总线
     */
    open fun usesEventBus() = false

    /**
     * 在super.onCreate之后调用
     */
    open fun onPreInit(savedInstanceState: Bundle?) {}

    /**
     * 在super.onCreate之后、onPreInit之前调用，子类在这里设置布局
     */
    open fun onBaseCreate(savedInstanceState: Bundle?) {}

    /**
     * 在super.onCreate之前调用
     */
    open fun beforeCreate() {}

    fun reportAppStart() {
        PushAgent.getInstance(this).onAppStart()
    }


    open fun shouldSyncNightMode(): Boolean {
        return true
    }

    /**
     * Acts only when the preference differs from nightMode. Turning night mode on adds a full-size
     * black mask once, then sets the mask and the navigation bar alpha to 0.5, or animates both
     * from 0 to 0.5 over 250 ms. Turning it off fades them from 0.5 to 0 the same way but leaves
     * the mask attached for reuse, and does nothing if no mask exists.
     */
    fun applyNightMode(animated: Boolean) {
        if (nightMode == SPUtil.getInstance().isNightMode) {
            return
        }

        nightMode = SPUtil.getInstance().isNightMode
        val rootView = findViewById<View>(android.R.id.content) as ViewGroup
        // The first child of the content view is the layout set by the subclass; the mask is
        // appended to it as its last child, so it draws over the other children.
        val rootLayout = rootView.getChildAt(0) as ViewGroup?
        rootLayout?.also {
            if (nightMode) {
                if (maskView == null) {
                    maskView = View(this)
                    maskView?.setBackgroundColor(Color.BLACK)
                    maskView?.alpha = 0F
                    rootLayout.addView(maskView)

                    val layoutParams = ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT,
                        ConstraintLayout.LayoutParams.MATCH_PARENT
                    )
                    maskView?.layoutParams = layoutParams
                }

                if (!animated) {
                    maskView?.alpha = 0.5F
                    immersionBar!!.navigationBarAlpha(0.5F).init()
                } else {
                    val alphaAnim = ObjectAnimator.ofFloat(maskView, "alpha", 0F, 0.5F).setDuration(250L)
                    alphaAnim.addUpdateListener { listener ->
                        val value = listener?.animatedValue.toString().toFloat()
                        immersionBar!!.navigationBarAlpha(value).init()
                    }
                    alphaAnim.start()
                }
            } else {
                maskView?.also { mask ->
                    if (!animated) {
                        mask.alpha = 0F
                        immersionBar!!.navigationBarAlpha(0F).init()
                    } else {
                        val alphaAnim = ObjectAnimator.ofFloat(mask, "alpha", 0.5F, 0F).setDuration(250L)
                        alphaAnim.addUpdateListener { listener ->
                            val value = listener?.animatedValue.toString().toFloat()
                            immersionBar!!.navigationBarAlpha(value).init()
                        }
                        alphaAnim.start()
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        beforeCreate()
        super.onCreate(savedInstanceState)

        // 强制竖屏
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        onBaseCreate(savedInstanceState)
        onPreInit(savedInstanceState)

        // 初始化沉浸式状态栏
        immersionBar = ImmersionBar.with(this)
        // immersionBar must be assigned before applyNightMode runs, since applyNightMode
        // dereferences it with !!.
        immersionBar!!.statusBarDarkFont(useDarkStatusBarFont(), 0.2F)
            .navigationBarColor(getStatusBarColorRes())
            .navigationBarDarkIcon(true)
            .init()

        statusBarView = findViewById(R.id.view_status_bar)
        statusBarView?.also {
            val layoutParams = it.layoutParams
            // A missing status-bar view is skipped; otherwise its height becomes the system status
            // bar height.
            layoutParams.height = BarUtils.getStatusBarHeight()
            it.layoutParams = layoutParams
        }

        if (usesEventBus()) {
            EventBus.getDefault().register(this)
        }

        // Push start is reported only after the stored privacy-alert flag is set.
        if (SPUtil.getInstance().isPrivacyAlertShowed) {
            reportAppStart()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        dismissProgress()
        if (usesEventBus()) {
            EventBus.getDefault().unregister(this)
        }
    }

    fun showProgress(resId: Int) {
        // Skipped while finishing; the label comes from the string resource, and the same HUD
        // instance is relabeled and shown on each call.
        if (!isFinishing) {
            val hint = StringUtils.getString(resId)
            getProgressHud().setLabel(hint)
            getProgressHud().show()
        }
    }

    override fun onPause() {
        super.onPause()
        // MainActivity is excluded from the analytics pause and resume calls here.
        if (this !is MainActivity) {
            MobclickAgent.onPause(this)
        }
    }

    override fun onResume() {
        super.onResume()
        if (shouldSyncNightMode()) {
            // A non-animated sync on each resume picks up preference changes made while this
            // activity was in the background.
            applyNightMode(false)
        }
        if (this !is MainActivity) {
            MobclickAgent.onResume(this)
        }
    }
}
