/*
 * Shows the fonts of one `type` in a paged list and passes taps to a host FontActionListener.
 * requestData picks a loader by `type`, and every callback ends in handleLoadResult. On success it
 * merges the page through handleResponse. checkEmpty then decides the placeholder and load-more
 * state, and refreshAdapter pushes `items` to the adapter. `type` and `listener` are public and
 * set from outside.
 */
package tech.quamerel.judourili.ui.share

import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.R
import tech.quamerel.judourili.model.EmptyBean
import tech.quamerel.judourili.model.FontBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.base.BaseListFragment
import tech.quamerel.judourili.ui.dialog.FontPreviewDialog
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.UserSessionUtil
import tech.quamerel.judourili.viewmodel.FontViewModel

class FontFragment : BaseListFragment(), FontStoreItemBinder.FontClickListener {
    /**
     * Created on first use and scoped to this fragment through the base class's viewModelFactory.
     */
    private val viewModel: FontViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(FontViewModel::class.java)

    }
    var type: String = ""
    var listener: FontActionListener? = null

    /**
     * Both outcomes show content and call refreshIfIdle. On failure no items are merged, and
     * checkEmpty gets true, which marks an error.
     */
    private fun handleLoadResult(success: Boolean, isRefreshing: Boolean, items: List<Any>?) {
        if (success) {
            showContent()
            refreshLayout?.refreshIfIdle()
            handleResponse(isRefreshing, items)
        } else {
            showContent()
            refreshLayout?.refreshIfIdle()
            checkEmpty(true)
        }
    }

    /**
     * Called with `e` true on the error or no-session paths. If the list is empty, the placeholder
     * EmptyBean is added and load-more finishes. If the list holds only that placeholder,
     * load-more also finishes. Otherwise an error starts load-more, and a success stops it when
     * the view model reports no more pages or pauses it when more remain. For example, a refresh
     * that returns zero fonts clears `items`, leaves the size at 0, and adds the placeholder with
     * e false.
     */
    private fun checkEmpty(e: Boolean) {
        if (items.size == 0) {
            items.add(emptyBean)
            emptyBean.checkEmpty(e)
            refreshLayout?.finishLoadMore()
        } else if (items.size == 1 && items.first() is EmptyBean) {
            refreshLayout?.finishLoadMore()
        } else {
            if (e) {
                refreshLayout?.startLoadMore()
            } else {
                if (!viewModel.getHasMore()) {
                    refreshLayout?.stopLoadMore()
                } else {
                    refreshLayout?.pauseLoadMore()
                }
            }
        }
        refreshAdapter()
    }

    /**
     * A refresh drops all old rows first. The placeholder at index 0 is removed before real fonts
     * are appended, so it never sits above them. A null or empty page adds nothing, which lets
     * checkEmpty re-add the placeholder.
     */
    private fun handleResponse(isRefreshing: Boolean, i: List<Any>?) {
        if (isRefreshing) {
            items.clear()
        }
        if (i != null && !i.isEmpty()) {
            if (items.isNotEmpty() && items.first() is EmptyBean) {
                items.removeAt(0)
            }
            items.addAll(i)
        }
        checkEmpty(false)
    }

    override fun getPlaceholderImage(): Int {
        return R.drawable.ic_placeholder_sentence
    }

    /**
     * After the base load, each FontBean re-checks its download state so that the rows show the
     * current state. peekItems may return null, in which case nothing is done.
     */
    override fun loadData() {
        super.loadData()
        if (peekItems() == null) {
            return
        }
        for (i in 0 until peekItems()!!.size) {
            val item = peekItems()!![i]
            if (item is FontBean) {
                item.checkDownloadState()
            }
        }
        refreshAdapter()
    }

    fun refreshAdapter() {
        if (peekItems() == null) {
            return
        }
        // The whole list is passed in and every row is redrawn.
        adapter?.setItems(peekItems()!!)
        adapter?.notifyDataSetChanged()
    }

    /**
     * The checks run in this order: still downloading, then already downloaded, then access rules.
     * So a downloaded font is handled before any category check.
     */
    override fun onFontClick(font: FontBean?) {
        if (font == null) {
            return
        }
        // 2: still downloading
        if (font.downloadState == 2) {
            ToastUtils.showShort(R.string.share_font_downloading)
            return
        }
        // 1: already downloaded
        if (font.downloadState == 1) {
            listener?.onDownloadedFontClicked(font)
            return
        }
        // A font goes straight to the host if it is marked downloadable, is in the free category,
        // or the user has bound a phone. Member fonts open the membership page, and any other font
        // opens a preview dialog.
        if (font.isDownloadable == true || font.category == "free" || UserSessionUtil.isBindPhone()) {
            listener?.onFontSelected(font)
        } else if (font.category == "member") {
            JumpRouter.openMember(requireActivity(), "share_font_button")
        } else {
            // The dialog is shown only while the activity is not finishing.
            if (!requireActivity().isFinishing) {
                FontPreviewDialog(requireContext(), font)
                        .setListener(object : FontPreviewDialog.FontPreviewListener {
                            override fun onMemberClicked() {
                                JumpRouter.openMember(requireActivity(), "share_font_button")
                            }

                            // The dialog's pay button calls onDownloadClicked, and its ad button
                            // calls onPurchaseClicked.
                            override fun onPayClicked() {
                                listener?.onDownloadClicked(font)
                            }

                            override fun onAdClicked() {
                                listener?.onPurchaseClicked(font)
                            }
                        }).show()
            }
        }
    }

    override fun requestData(showState: Boolean, isRefreshing: Boolean) {
        // With no valid session, the "paid" tab sends no request. It clears the list and shows the
        // empty state as an error.
        if (!UserSessionUtil.isSessionValid() && type == "paid") {
            items.clear()
            showContent()
            refreshLayout?.refreshIfIdle()
            checkEmpty(true)
            return
        }
        when (type) {
            "downloaded" -> {
                // hasMore is set to false before the recent-fonts load, so a successful result
                // makes checkEmpty stop load-more.
                viewModel.setHasMore(false)
                viewModel.loadRecentFonts(object : ApiCallback<List<FontBean>> {
                    override fun onSuccess(`object`: List<FontBean>) {
                        handleLoadResult(true, isRefreshing, `object`)
                    }

                    override fun onFailure(e: ApiException) {
                        handleLoadResult(false, isRefreshing, null)
                    }
                })
            }
            "paid" -> {
                viewModel.loadFonts(isRefreshing, object : ApiCallback<Response<FontBean>> {
                    override fun onSuccess(`object`: Response<FontBean>) {
                        handleLoadResult(true, isRefreshing, `object`.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleLoadResult(false, isRefreshing, null)
                    }
                })
            }
            else -> {
                // Any other `type` string, the default empty one included, is passed unchanged to
                // loadFontsByType.
                viewModel.loadFontsByType(type, isRefreshing, object : ApiCallback<Response<FontBean>> {
                    override fun onSuccess(`object`: Response<FontBean>) {
                        handleLoadResult(true, isRefreshing, `object`.data)
                    }

                    override fun onFailure(e: ApiException) {
                        handleLoadResult(false, isRefreshing, null)
                    }
                })
            }
        }
    }

    override fun setupList() {
        // FontBean rows are registered, with this fragment as the click listener, before the base
        // list setup runs.
        adapter!!.register(FontBean::class.java, FontStoreItemBinder(this))
        super.setupList()
    }

    /**
     * Only the "paid" tab asks for the full-screen empty state.
     */
    override fun isFullScreenEmpty(): Boolean {
        return type == "paid"
    }

    /**
     * Callbacks the host implements to act on the font taps and dialog buttons routed from
     * onFontClick.
     */
    interface FontActionListener {
        fun onDownloadClicked(fontBean: FontBean?)
        fun onFontSelected(fontBean: FontBean?)
        fun onDownloadedFontClicked(fontBean: FontBean?)
        fun onPurchaseClicked(fontBean: FontBean?)
    }
}
