/*
 * Shows two groups of sentence tags, hot and other, each with a title; both are loaded in parallel
 * through TagViewModel and loaded again on pull-down refresh or reload. Each request's callbacks
 * stop the progress and refresh indicators, show or hide their group, and decrement
 * pendingRequests. They then call refreshEmptyState, which decides about the empty view only once
 * both requests have answered. Tapping a tag in either group comes back through onTagClick and
 * opens its detail screen via JumpRouter.
 */
package tech.quamerel.judourili.ui.tag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.onClick
import javax.inject.Inject
import app.image.Reloadable
import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.TagBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.ActionBarItem
import tech.quamerel.judourili.ui.base.BaseActivity
import tech.quamerel.judourili.ui.other.EmptyView
import tech.quamerel.judourili.ui.refresh.CustomRefreshLayout
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.viewmodel.TagViewModel

class TagListActivity : BaseActivity(), TagGroupView.OnTagClickListener, Reloadable {

    /**
     * DI
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory

    /**
     * Created on first use from the injected factory, so viewModelFactory must already be set when
     * loadTags first runs in onPreInit.
     */
    private val tagViewModel: TagViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[TagViewModel::class.java]
    }

    /**
     * View
     */
    private lateinit var hotTitleTextView: TextView
    private lateinit var hotTagGroupView: TagGroupView
    private lateinit var otherTitleTextView: TextView
    private lateinit var otherTagGroupView: TagGroupView
    private lateinit var refreshLayout: CustomRefreshLayout
    private lateinit var emptyView: EmptyView
    private var emptyBean: EmptyBean? = null
    /**
     * Created once and shared by both requests, so each result is recorded into the same EmptyBean
     * that is later handed to the empty view.
     */
    private fun getEmptyBean(): EmptyBean {
        if (this.emptyBean == null) {
            this.emptyBean = EmptyBean()
        }
        return this.emptyBean!!
    }

    /**
     * Counts tag requests still unanswered in the current load; loadTags sets it to 2 and each
     * success or failure callback lowers it by one.
     */
    private var pendingRequests = 0

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        setContentView(R.layout.activity_tag_list)
        hotTitleTextView = findViewById(R.id.tv_tag_list_hot)
        hotTagGroupView = findViewById(R.id.view_tag_list_hot)
        otherTitleTextView = findViewById(R.id.tv_tag_list_other)
        otherTagGroupView = findViewById(R.id.view_tag_list_other)
        refreshLayout = findViewById(R.id.refresh_layout)
        emptyView = findViewById(R.id.view_tag_list_empty)

        val backView = findViewById<ActionBarItem>(R.id.view_action_bar_back)
        backView.onClick {
            finish()
        }

        // Both groups report their clicks to this activity's onTagClick.
        hotTagGroupView.setClickListener(this)
        otherTagGroupView.setClickListener(this)
        refreshLayout.setFooterEnabled(false)
        // Pull-down refresh reruns loadTags without the progress dialog; the header-position and
        // load-more callbacks do nothing.
        refreshLayout.setCustomRefreshListener(object : CustomRefreshLayout.RefreshListener {
            override fun onRefresh() {
                loadTags()
            }

            override fun onHeaderPositionChanged(position: Int) {

            }

            override fun onLoadMore() {

            }
        })
        // Registers this activity, which is Reloadable, as the empty view's click target; reload
        // shows progress before loading, as the first load does.
        emptyView.clickListener = this

        showProgress(R.string.loading)
        loadTags()
    }

    override fun reload() {
        showProgress(R.string.loading)
        loadTags()
    }

    override fun onTagClick(tagBean: TagBean?) {
        if (tagBean == null) {
            return
        }
        // Tags without an id are ignored; the id is passed on as a string together with the bean.
        val id = tagBean.id ?: return
        JumpRouter.openTagDetail(this, id.toString(), tagBean)
    }

    private fun loadTags() {
        // Both requests start together and may finish in either order; the counter, not the order
        // of the calls, decides when the empty state is checked.
        pendingRequests = 2
        tagViewModel.loadTags("sentence", "hot", object : ApiCallback<List<TagBean>?> {
            override fun onSuccess(data: List<TagBean>?) {
                refreshLayout.refreshIfIdle()
                dismissProgress()

                // A null or empty list hides both the hot title and its group, and
                // refreshEmptyState later reads that through the group's visibility.
                if (data == null || data.isEmpty()) {
                    hotTitleTextView.visibility = View.GONE
                    hotTagGroupView.visibility = View.GONE
                } else {
                    hotTitleTextView.visibility = View.VISIBLE
                    hotTagGroupView.visibility = View.VISIBLE
                    hotTagGroupView.setTags(data)
                }

                pendingRequests--
                getEmptyBean().checkEmpty(false)
                refreshEmptyState()
            }

            // On failure the group's visibility is left as it was, so tags from an earlier
            // successful load stay shown and keep the empty view hidden.
            override fun onFailure(e: ApiException) {
                refreshLayout.refreshIfIdle()
                dismissProgress()

                pendingRequests--
                getEmptyBean().checkEmpty(true)
                refreshEmptyState()
            }
        })

        tagViewModel.loadTags("sentence", "other", object : ApiCallback<List<TagBean>?> {
            override fun onSuccess(data: List<TagBean>?) {
                refreshLayout.refreshIfIdle()
                dismissProgress()

                if (data == null || data.isEmpty()) {
                    otherTitleTextView.visibility = View.GONE
                    otherTagGroupView.visibility = View.GONE
                } else {
                    otherTitleTextView.visibility = View.VISIBLE
                    otherTagGroupView.visibility = View.VISIBLE
                    otherTagGroupView.setTags(data)
                }

                pendingRequests--
                getEmptyBean().checkEmpty(false)
                refreshEmptyState()
            }

            override fun onFailure(e: ApiException) {
                refreshLayout.refreshIfIdle()
                dismissProgress()

                pendingRequests--
                getEmptyBean().checkEmpty(true)
                refreshEmptyState()
            }
        })
    }

    private fun refreshEmptyState() {
        // Returns early until both requests have answered, so the first reply alone never shows or
        // hides the empty view.
        if (pendingRequests != 0) {
            return
        }
        // The empty view appears only when neither group is visible, for example when both lists
        // came back empty, and it is given the shared EmptyBean.
        if (otherTagGroupView.visibility != View.VISIBLE && hotTagGroupView.visibility != View.VISIBLE) {
            emptyView.visibility = View.VISIBLE
            emptyView.setEmptyBean(getEmptyBean())
        } else {
            emptyView.visibility = View.GONE
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Each focus change stretches the empty view to the refresh layout's current height, which
        // is known only after layout.
        val height = refreshLayout.height
        val layoutParams = emptyView.layoutParams
        layoutParams.height = height
        emptyView.layoutParams = layoutParams
    }

    /**
     * Launches the screen with a plain intent that carries no extras.
     */
    companion object Starter {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, TagListActivity::class.java)
            activity.startActivity(intent)
        }
    }

}
