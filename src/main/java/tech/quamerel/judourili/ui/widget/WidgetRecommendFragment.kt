/*
 * Shows a refreshable, pageable list of widget categories with a header row at the top and an
 * empty-state row when no categories are present. onCreateView finds the views, shows the loading
 * HUD, builds the adapter in setupList and sends the first request. setupList has to run before
 * any response arrives, because the response handlers use items, adapter and refreshLayout with
 * !!. Every request goes through the view model's loadWidgetCates, and its callback dismisses the
 * HUD before passing the result to handleResponse. handleResponse rebuilds or extends items, and
 * updateList then picks the load-more state.
 */
package tech.quamerel.judourili.ui.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.StringUtils
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import com.kaopiz.kprogresshud.KProgressHUD
import dagger.android.support.DaggerFragment
import javax.inject.Inject
import app.image.Reloadable
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.HeaderBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetCateBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.WidgetViewModel

class WidgetRecommendFragment : DaggerFragment(),
    WidgetRecommendItemBinder.ItemClickListener,
    WidgetRecommendHeaderBinder.HeaderActionListener,
    Reloadable {

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    private var recyclerView: RecyclerView? = null
    private var refreshLayout: CustomRefreshLayout? = null

    private var adapter: MultiTypeAdapter? = null
    private var progressHud: KProgressHUD? = null

    /**
     * Backing list handed to the adapter. The header is kept at index 0, because only setupList
     * and a first-page response clear the list, and both add the header again straight away.
     */
    private var items: ArrayList<Any?>? = null
    /**
     * Header and empty rows are created lazily by their getters and then reused. Keeping one
     * instance lets updateList's EmptyBean check and adjustEmptyHeight's contains() find the row
     * that is already in the list.
     */
    private var headerBean: HeaderBean? = null
    private var emptyBean: EmptyBean? = null

    /**
     * Lazy, so the provider is built only on first use in requestWidgets, after DaggerFragment has
     * injected viewModelFactory.
     */
    private val viewModelLazy: WidgetViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[WidgetViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_widget_recommend, container, false)
        recyclerView = rootView.findViewById(R.id.rv_base_list)
        refreshLayout = rootView.findViewById(R.id.refresh_layout)

        recyclerView?.layoutManager = LinearLayoutManager(context)

        // Both the success and the failure callback dismiss this HUD.
        showLoading()

        setupList()
        requestWidgets()

        return rootView
    }


    // region widget list
    private fun setupList() {
        items = arrayListOf()
        adapter = MultiTypeAdapter().apply {
            register(HeaderBean::class.java, WidgetRecommendHeaderBinder(this@WidgetRecommendFragment))
            register(EmptyBean::class.java, EmptyViewBinder(this@WidgetRecommendFragment))
            register(WidgetCateBean::class.java, WidgetRecommendItemBinder(this@WidgetRecommendFragment))
        }
        recyclerView!!.adapter = RecyclerAdapterWithHF(adapter)

        // Pull-to-refresh asks for the first page with true; load-more asks for the next page with
        // false.
        refreshLayout!!.setFooterEnabled(true)
        refreshLayout!!.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                requestWidgets(true)
            }

            override fun onLoadMore() {
                requestWidgets(false)
            }

            override fun onHeaderPositionChanged(state: Int) {
            }
        })

        // The header is in place before any data arrives, so the list shows it while the first
        // request is pending.
        items!!.add(getHeaderBean())

        adapter!!.setItems(items!!)
        adapter!!.notifyDataSetChanged()
    }

    private fun getHeaderBean(): HeaderBean {
        if (null == headerBean) {
            headerBean = HeaderBean()
        }
        return headerBean!!
    }

    private fun getEmptyBean(): EmptyBean {
        if (null == emptyBean) {
            emptyBean = EmptyBean().apply {
                clearBackground = true
            }
        }
        return emptyBean!!
    }

    /**
     * isRefresh defaults to true, so the calls from onCreateView and reload both fetch the first
     * page.
     */
    private fun requestWidgets(isRefresh: Boolean = true) {
        viewModelLazy.loadWidgetCates(isRefresh, object : ApiCallback<Response<WidgetCateBean>> {
            override fun onSuccess(result: Response<WidgetCateBean>) {
                dismissHud()
                refreshLayout?.refreshIfIdle()
                handleResponse(result)
            }

            override fun onFailure(e: ApiException) {
                dismissHud()
                refreshLayout?.refreshIfIdle()
                // A failure is passed to updateList as a forced finish. With only the header
                // present, the empty row is checked with true; with categories present, load-more
                // is restarted.
                updateList(true)
            }
        })
    }

    private fun handleResponse(response: Response<WidgetCateBean>) {
        // A first page replaces the contents, and later pages append. For example, a first page of
        // 3 gives [header, c1, c2, c3], and a next page of 2 makes that 6 items.
        if (response.isFirstPage()) {
            items?.clear()
            items?.add(getHeaderBean())
        }

        // Null or empty data adds nothing. An empty first page therefore leaves only the header,
        // and updateList then appends the empty row.
        if (!response.data.isNullOrEmpty()) {
            items?.addAll(response.data!!)
        }

        updateList()
    }

    private fun updateList(isForceFinish: Boolean = false) {
        // A size of 1 means the list holds only the header, so the empty row is appended and
        // load-more is finished.
        if (items?.size == 1) {
            items?.add(getEmptyBean())
            getEmptyBean().checkEmpty(isForceFinish)
            refreshLayout?.finishLoadMore()
        } else if (items!!.size == 2 && items!![1] is EmptyBean) {
            getEmptyBean().checkEmpty(isForceFinish)
            refreshLayout?.finishLoadMore()
        } else {
            // Real content is present: a failure restarts load-more, no remaining pages stops it,
            // and otherwise it pauses until the next scroll.
            if (isForceFinish) {
                refreshLayout?.startLoadMore()
            } else if (!viewModelLazy.isHasMore()){
                refreshLayout?.stopLoadMore()
            } else {
                refreshLayout?.pauseLoadMore()
            }

        }
        // The same list instance is set again, followed by a full redraw rather than item-level
        // notifications.
        adapter?.setItems(items!!)
        adapter?.notifyDataSetChanged()
    }
    // endregion

    // region action
    override fun reload() {
        // Reloadable entry point: shows the HUD again and requests the first page.
        showLoading()
        requestWidgets()
    }

    override fun onGuideClicked() {
        JumpRouter.openWebViewUrl(requireActivity(), "https://app.example/widgets/guide?platform=android", false)
    }

    override fun onFaqClicked() {
        JumpRouter.openWebViewUrl(requireActivity(), "https://app.example/widgets/faqs?platform=android", false)
    }

    override fun onWidgetClick(bean: WidgetBean?) {
        if (null == bean) return
        // Only templateId values from 1 to 8 inclusive open the editor. For example, 8 opens the
        // editor, while 9, 0 or null shows the upgrade dialog.
        if (bean.templateId != null && bean.templateId!! >= 1 && bean.templateId!! <= 8) {
            JumpRouter.openWidgetEdit(requireActivity(), bean)
        } else {
            JumpRouter.showUpgradeDialog(requireActivity())
        }
    }

    /**
     * Null or non-positive heights are ignored. The empty row gets the height minus SizeUtils.dp2px(60f),
     * and it is redrawn only if it is in the list.
     */
    fun adjustEmptyHeight(maxHeight: Int?) {
        maxHeight?.let {
            if (it > 0) {
                // For example, maxHeight 800px with dp2px(60f) at 180px gives a row height of
                // 620px. The height is stored even when the row is not in the list, so it takes
                // effect once the row is added.
                getEmptyBean().height = it - SizeUtils.dp2px(60f)
                if (items?.contains(getEmptyBean()) == true) {
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
    // endregion

    private fun showLoading() {
        // The activity null check comes first because requireActivity would throw while the
        // fragment is detached.
        if (activity != null && !requireActivity().isFinishing) {
            getProgressHud().setLabel(StringUtils.getString(R.string.loading) ?: "")
            getProgressHud().show()
        }
    }

    private fun dismissHud() {
        if (!this.isDetached) {
            progressHud?.dismiss()
        }
    }

    private fun getProgressHud(): KProgressHUD {
        if (progressHud == null) {
            // Built once, with the activity at the time of the first call, then reused for every
            // later show and dismiss.
            progressHud = KProgressHUD.create(activity)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(NoopCancelListener)
        }
        return progressHud!!
    }
}
