/*
 * Shows a paged list of subjects fetched through SubjectViewModel, with the first subject of the
 * first page drawn by SubjectListHeaderBinder, the rest by SubjectListItemBinder, and an EmptyBean
 * placeholder when there are no subjects. onPreInit wires the views and the adapter, then loads
 * the first page. Pull-to-refresh and load-more both call loadSubjects. Its callback folds the
 * response into the shared items list, and updateListState then sets the footer's load-more state
 * and hands the list to the adapter. initAdapter must run before any load, because the callbacks
 * use the lateinit items and multiAdapter.
 */
package tech.quamerel.judourili.ui.subject

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.image.Reloadable
import com.chanven.lib.cptr.recyclerview.RecyclerAdapterWithHF
import tech.quamerel.judourili.util.onClick
import javax.inject.Inject
import me.drakeet.multitype.ClassLinker
import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.SubjectBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyViewBinder
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.SubjectViewModel

class SubjectListActivity : BaseActivity(), Reloadable, SubjectClickListener {

  //region Members

  @Inject
  lateinit var viewModelFactory: ViewModelProviderFactory

  /**
   * Resolved on first access, so viewModelFactory must already be injected by then, or Kotlin
   * throws UninitializedPropertyAccessException.
   */
  private val viewModel by lazy {
    ViewModelProvider(this, viewModelFactory).get(SubjectViewModel::class.java)
  }

  private lateinit var recyclerView: RecyclerView
  private lateinit var refreshLayout: CustomRefreshLayout
  private lateinit var multiAdapter: MultiTypeAdapter
  /**
   * The list the adapter displays. An EmptyBean only ever appears in it as the sole element: it is
   * added only when the list is empty and removed before subjects are added.
   */
  private lateinit var items: ArrayList<Any>
  /**
   * Cached by getEmptyBean so the same placeholder instance is reused across loads.
   */
  private var emptyBean: EmptyBean? = null

  //endregion

  //region Lifecycle

  override fun onPreInit(savedInstanceState: Bundle?) {
    super.onPreInit(savedInstanceState)

    setContentView(R.layout.activity_subject_list)

    // Only valid after setContentView above, since findViewById searches the inflated layout.
    recyclerView = findViewById(R.id.rv_subject_list)
    refreshLayout = findViewById(R.id.refresh_layout)

    recyclerView.layoutManager = LinearLayoutManager(this)

    val backItem: ActionBarItem = findViewById(R.id.view_action_bar_back)
    val searchItem: ActionBarItem = findViewById(R.id.view_action_bar_search)

    backItem.onClick {
      finish()
    }
    searchItem.onClick {
      openSearch()
    }

    // Must precede loadSubjects, whose callbacks read items and multiAdapter.
    initAdapter()

    showProgress(R.string.loading)
    loadSubjects(true)
  }

  //endregion

  //region Internal

  private class ViewTypeSelector : ClassLinker<SubjectBean> {
    /**
     * The flag is set by processResBean on the first element of a first page, so exactly that row
     * gets the header layout.
     */
    override fun index(position: Int, subject: SubjectBean): Class<out ItemViewBinder<SubjectBean, *>> {
      return if (subject.firstItem) {
        SubjectListHeaderBinder::class.java
      } else {
        SubjectListItemBinder::class.java
      }
    }
  }

  private fun initAdapter() {
    items = arrayListOf()
    multiAdapter = MultiTypeAdapter()

    // One bean class maps to two binders, and ViewTypeSelector picks between them per item.
    multiAdapter.register(SubjectBean::class.java)
        .to(SubjectListHeaderBinder(this), SubjectListItemBinder(this))
        .withClassLinker(ViewTypeSelector())

    multiAdapter.register(EmptyBean::class.java, EmptyViewBinder(this))

    // The RecyclerView holds the wrapper, while updateListState still feeds and notifies
    // multiAdapter directly.
    recyclerView.adapter = RecyclerAdapterWithHF(multiAdapter)

    refreshLayout.setFooterEnabled(true)
    refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
      override fun onRefresh() {
        loadSubjects(true)
      }

      override fun onLoadMore() {
        loadSubjects(false)
      }

      override fun onHeaderPositionChanged(position: Int) {

      }
    })
  }

  /**
   * Creates the placeholder on first use and returns the same instance afterwards, so both calls
   * in updateListState touch one object.
   */
  private fun getEmptyBean(): EmptyBean {
    var bean = emptyBean

    if (bean == null) {
      bean = EmptyBean()
      emptyBean = bean
    }

    return bean
  }

  private fun loadSubjects(isRefresh: Boolean) {
    viewModel.fetchSubjects(isRefresh, object : ApiCallback<Response<SubjectBean>> {
      override fun onSuccess(resBean: Response<SubjectBean>) {
        dismissProgress()
        // Called on both success and failure paths, so the refresh layout is handled whether or
        // not the request succeeds.
        refreshLayout.refreshIfIdle()
        processResBean(resBean)
      }

      override fun onFailure(e: ApiException) {
        dismissProgress()
        refreshLayout.refreshIfIdle()

        // A failure leaves items untouched and only updates the footer or the placeholder.
        updateListState(isServerFailed = true)
      }
    })
  }

  private fun processResBean(resBean: Response<SubjectBean>) {
    val isFirst = resBean.isFirstPage()
    // A first page replaces the list, while later pages append. For example, 20 items plus a
    // 10-item second page gives 30.
    if (isFirst) {
      items.clear()
    }

    val subjectList = resBean.data
    if (!subjectList.isNullOrEmpty()) {
      // Drops the placeholder so it does not sit above real subjects.
      if (items.isNotEmpty() && items.first() is EmptyBean) {
        items.removeAt(0)
      }

      items.addAll(subjectList)

      // Only a first page's first subject is flagged, because later pages are appended after it.
      if (isFirst) {
        // 标记头部
        (items.first() as SubjectBean).firstItem = true
      }
    }

    updateListState(isServerFailed = false)
  }

  /**
   * With no items, it adds the placeholder and finishes load-more. With only the placeholder, it
   * finishes load-more. Otherwise a failure restarts load-more, no further pages stops it, and
   * more pages pauses it. Example: a success with 15 subjects and isHasMore false calls
   * stopLoadMore.
   */
  private fun updateListState(isServerFailed: Boolean) {
    if (items.size == 0) {
      items.add(getEmptyBean())
      getEmptyBean().checkEmpty(isServerFailed)
      refreshLayout.finishLoadMore()
    } else if (items.size == 1 && items.first() is EmptyBean) {
      refreshLayout.finishLoadMore()
    } else {
      if (isServerFailed) {
        refreshLayout.startLoadMore()
      } else if (!viewModel.isHasMore) {
        refreshLayout.stopLoadMore()
      } else {
        refreshLayout.pauseLoadMore()
      }
    }

    // The whole list is reassigned and fully redrawn on every update.
    multiAdapter.items = items
    multiAdapter.notifyDataSetChanged()
  }

  private fun openSearch() {
    JumpRouter.openSearch(this, 2)
  }

  //endregion

  //region Callbacks

  override fun onSubjectClicked(subjectBean: SubjectBean?) {
    // A click on a null bean or a bean without an id is ignored.
    val subjectId = subjectBean?.id ?: return
    JumpRouter.openSubjectDetail(this, subjectId.toString(), subjectBean)
  }

  /**
   * Repeats the initial first-page load with the progress indicator.
   */
  override fun reload() {
    showProgress(R.string.loading)
    loadSubjects(true)
  }

  //endregion

  companion object Starter {
    fun startActivity(activity: Activity) {
      activity.startActivity(Intent(activity, SubjectListActivity::class.java))
    }
  }
}
