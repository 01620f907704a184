/*
 * Lists saved widgets of one size and attaches the chosen one to the widget id the screen was
 * opened with. onPreInit reads the id and size extras, builds the adapter and starts the first
 * load. loadWidgets fills the shared items list with the beans or with a single EmptyBean, and
 * runs again on pull-to-refresh and on add or edit success events. onDeleteWidget looks up stored
 * data for the id; installWidget then updates it, or installSentenceWidget saves a new sentence
 * record, and either path refreshes the widget and closes the screen.
 */
package tech.quamerel.judourili.ui.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.util.onClick
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import javax.inject.Inject
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.WidgetUtil
import tech.quamerel.judourili.viewmodel.WidgetViewModel

class WidgetMineActivity : BaseActivity(), WidgetOperationCallback, Reloadable {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private var recyclerView: RecyclerView? = null

    private var refreshLayout: CustomRefreshLayout? = null

    private var adapter: MultiTypeAdapter? = null

    private var items: ArrayList<Any>? = null

    private var emptyBean: EmptyBean? = null

    /**
     * Zero when the extra is missing; onDeleteWidget treats null and zero alike as having no
     * target widget and does nothing.
     */
    private var widgetId: Int? = null

    /**
     * The size string from the intent picks the title, filters the query in loadWidgets and is
     * passed to WidgetUtil.updateWidget after an install.
     */
    private var size: String? = null

    override fun usesEventBus() = true

    /**
     * Built on first access, which happens in loadWidgets during onPreInit, so viewModelFactory
     * must already be injected by then.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(WidgetViewModel::class.java)
    }

    override fun onPreInit(bundle: Bundle?) {
        super.onPreInit(bundle)
        widgetId = intent.getIntExtra("widget_widget_id", 0)
        size = intent.getStringExtra("widget_size")
        setContentView(R.layout.activity_widget_mine)
        val tvTitle: TextView = findViewById(R.id.tv_action_bar_title)
        val ibBack: ActionBarItem = findViewById(R.id.view_action_bar_back)
        recyclerView = findViewById(R.id.rv_widget_list)
        refreshLayout = findViewById(R.id.refresh_layout)
        recyclerView?.layoutManager = LinearLayoutManager(this)
        ibBack.onClick { finish() }
        showProgress(R.string.loading)
        // setupAdapter has to run before loadWidgets, since the load callbacks dereference items,
        // adapter and refreshLayout with !!; the progress shown above is dismissed by either
        // callback.
        setupAdapter()
        loadWidgets()
        // Any size other than the three known strings leaves the title as the layout sets it.
        when (size) {
            "sm" -> tvTitle.setText(R.string.widget_size_title_sm)
            "md" -> tvTitle.setText(R.string.widget_size_title_md)
            "lg" -> tvTitle.setText(R.string.widget_size_title_lg)
        }
    }

    private fun setupAdapter() {
        items = ArrayList()
        adapter = MultiTypeAdapter()
        adapter!!.register(EmptyBean::class.java, EmptyViewBinder(this))
        // Three binders share the WidgetBean class; BinderSelector picks one per item from its
        // size.
        adapter!!.register(
            WidgetBean::class.java
        ).to(
            WidgetMineSmallItemBinder(this),
            WidgetMineMediumItemBinder(this),
            WidgetMineLargeItemBinder(this)
        ).withClassLinker(
            BinderSelector
        )
        recyclerView!!.adapter = RecyclerAdapterWithHF(adapter)
        refreshLayout!!.setFooterEnabled(false)
        refreshLayout!!.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                loadWidgets()
            }
            override fun onLoadMore() {}
            override fun onHeaderPositionChanged(cut: Int) {}
        })
    }

    /**
     * Creates the placeholder once and returns the same instance afterwards; callers overwrite
     * tipString each time, so one object carries either the empty text or the error text.
     */
    private fun ensureEmptyBean(): EmptyBean {
        emptyBean = emptyBean ?: EmptyBean().apply {
            tipString = StringUtils.getString(R.string.widget_empty_tips)
            image = R.drawable.ic_placeholder_default
        }
        return emptyBean!!
    }

    private fun loadWidgets() {
        viewModel.getWidgetsByName(size, object : WidgetViewModel.ResultCallback<List<WidgetBean>?> {
            override fun onSuccess(value: List<WidgetBean>?) {
                items!!.clear()
                if (!value.isNullOrEmpty()) {
                    // Only the first bean of the result gets firstRow set; a null or empty result
                    // takes the placeholder branch instead.
                    value[0].firstRow = true
                    items!!.addAll(value)
                } else {
                    // The tip is reset because an earlier onFailure may have left the error text
                    // on the shared placeholder.
                    ensureEmptyBean().tipString = StringUtils.getString(R.string.widget_empty_tips)
                    items!!.add(ensureEmptyBean())
                }
                adapter!!.setItems(items!!)
                adapter!!.notifyDataSetChanged()
                refreshLayout!!.refreshIfIdle()
                dismissProgress()
            }

            override fun onFailure(e: Throwable) {
                // On failure the list is cleared as well, so any old rows are replaced by the
                // placeholder with the error tip.
                items!!.clear()
                ensureEmptyBean().tipString = StringUtils.getString(R.string.widget_error_tips)
                items!!.add(ensureEmptyBean())
                adapter!!.setItems(items!!)
                adapter!!.notifyDataSetChanged()
                refreshLayout!!.refreshIfIdle()
                dismissProgress()
            }
        })
    }

    override fun reload() {}
    override fun onAddWidget(bean: WidgetBean?) {}
    override fun onEditWidget(bean: WidgetBean?) {
        if (bean == null) return
        JumpRouter.openWidgetEdit(this, bean)
    }

    /**
     * Delivered on the main thread; after a successful add or edit the list is reloaded and a
     * toast is shown, and other message types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent) {
        when (event.type) {
            MessageType.WIDGET_ADD_SUCCESS_MSG,
            MessageType.WIDGET_EDIT_SUCCESS_MSG -> {
                loadWidgets()
                ToastUtils.showShort(R.string.widget_save_success)
            }
            else -> {}
        }
    }

    override fun onDeleteWidget(b: WidgetBean?) {
        if (b == null) return
        // Zero is the intent default, so it counts as missing along with null.
        if (widgetId == null || widgetId == 0) return
        // Reuse the widget's stored data if there is any, otherwise bind the chosen sentence widget
        viewModel.getWidgetDataById(widgetId, object : WidgetViewModel.ResultCallback<List<WidgetDataBean>?> {
            // Example: if stored data exists for the id, its first record is kept with only its
            // localId replaced by the chosen bean's, then sent through installWidget.
            override fun onSuccess(value: List<WidgetDataBean>?) {
                if (value.isNullOrEmpty()) {
                    installSentenceWidget(widgetId!!, b)
                } else {
                    val saveData = value[0]
                    saveData.localId = b.localId
                    installWidget(saveData)
                }
            }

            override fun onFailure(e: Throwable) {
                // A failed lookup falls back to creating a new sentence record, the same as
                // finding none.
                installSentenceWidget(widgetId!!, b)
            }
        })
    }

    /**
     * This is the update path for reused data; the widget refreshed is the one named by the stored
     * record's widgetId. On failure only a toast appears and the screen stays open.
     */
    private fun installWidget(b: WidgetDataBean) {
        viewModel.updateWidgetData(b, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(value: Boolean) {
                WidgetUtil.updateWidget(this@WidgetMineActivity, b.widgetId!!, size!!)
                ToastUtils.showShort(R.string.widget_install_success)
                finish()
            }

            override fun onFailure(e: Throwable) {
                ToastUtils.showShort(R.string.widget_install_failed)
            }
        })
    }

    private fun installSentenceWidget(id: Int, bean: WidgetBean) {
        val data = WidgetDataBean()
        data.widgetId = id
        data.localId = bean.localId
        // The new record binds the widget id to the chosen bean's localId with data type
        // "sentence".
        data.dataType = "sentence"
        // A new record goes through saveWidgetData, while reused stored data goes through
        // updateWidgetData.
        viewModel.saveWidgetData(data, object : WidgetViewModel.ResultCallback<Boolean> {
            override fun onSuccess(value: Boolean) {
                WidgetUtil.updateWidget(this@WidgetMineActivity, data.widgetId!!, size!!)
                ToastUtils.showShort(R.string.widget_install_success)
                finish()
            }

            override fun onFailure(e: Throwable) {
                ToastUtils.showShort(R.string.widget_install_failed)
            }
        })
    }

    companion object {
        /**
         * The extra keys and types here must match those read in onPreInit, or the screen gets id
         * 0 and a null size.
         */
        fun startActivity(activity: Activity, id: Int, size: String) {
            val intent = Intent(activity, WidgetMineActivity::class.java)
            intent.putExtra("widget_widget_id", id)
            intent.putExtra("widget_size", size)
            activity.startActivity(intent)
        }
    }

}
