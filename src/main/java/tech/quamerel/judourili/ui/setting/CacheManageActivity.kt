/*
 * Shows the cache size reported by CacheUtil and lets the user clear that cache after confirming
 * in a dialog. A tap on the cache row goes through showClearDialog, which shows a toast instead of
 * the dialog when the size text is empty. Confirming calls CacheViewModel.clearCache with an
 * Observer that dismisses the progress indicator and resets isClearing. isClearing is shared by
 * the tap handler and that Observer, so a tap while a clear is running is ignored.
 */
package tech.quamerel.judourili.ui.setting

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.dialog.AlertViewDialog
import tech.quamerel.judourili.util.CacheUtil
import tech.quamerel.judourili.viewmodel.CacheViewModel

class CacheManageActivity : BaseActivity() {
    companion object {
        fun startActivity(activity: Activity) {
            activity.startActivity(Intent(activity, CacheManageActivity::class.java))
        }
    }

    @Inject lateinit var viewModelFactory: ViewModelProviderFactory
    private lateinit var cacheSizeTextView: TextView
    /**
     * Built lazily because it needs the injected viewModelFactory; it is first used in onConfirm.
     */
    private val cacheViewModel by lazy {
        ViewModelProvider(
                this@CacheManageActivity,
                viewModelFactory).get(CacheViewModel::class.java)
    }
    /**
     * True from confirm until the Observer gets onNext or onError; while it is set, taps on the
     * cache row do nothing.
     */
    private var isClearing = false

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_cache_manage)
        cacheSizeTextView = findViewById(R.id.tv_cache_manage_size)
        val backView: ActionBarItem = findViewById(R.id.view_action_bar_back)
        val cacheLayout: ConstraintLayout = findViewById(R.id.cl_cache_manage)

        backView.setOnClickListener { finish() }
        cacheLayout.setOnClickListener { showClearDialog() }

        updateCacheSize()
    }

    private fun updateCacheSize() {
        cacheSizeTextView.text = CacheUtil.getCacheSize(this)
    }

    private fun showClearDialog() {
        if (isClearing) return
        // An empty size text counts as no cache; after a successful clear the text is set to
        // empty, so later taps only show the no_image_cache toast.
        if ((cacheSizeTextView.text ?: "") == "") {
            ToastUtils.showShort(R.string.no_image_cache)
        } else {
            if (isFinishing) return
            AlertViewDialog(
                    this@CacheManageActivity,
                    getString(R.string.tips),
                    getString(R.string.clear_image_cache_tips),
                    getString(R.string.cancel),
                    getString(R.string.confirm)
            ).setListener(object : AlertViewDialog.AlertViewListener {
                override fun onConfirm() {
                    isClearing = true
                    showProgress(R.string.clearing)
                    cacheViewModel.clearCache(object : Observer<Boolean> {
                        override fun onSubscribe(d: Disposable) {}
                        override fun onNext(t: Boolean) {
                            isClearing = false
                            dismissProgress()
                            // The size is blanked rather than recomputed through updateCacheSize.
                            cacheSizeTextView.text = ""
                        }
                        override fun onError(e: Throwable) {
                            isClearing = false
                            // On error the old size text stays, so the user can tap again and
                            // retry.
                            dismissProgress()
                        }
                        override fun onComplete() {}
                    }, this@CacheManageActivity)
                }
            }).show()
        }
    }
}
