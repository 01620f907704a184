/*
 * Shows a bottom-anchored, non-focusable, undimmed dialog that collects or uncollects one item as
 * soon as it starts and reports the outcome to the rest of the app. Callers set category, detail
 * id and collected state before showing it, because onStart reads them to choose between
 * cancelCollect and collect through CollectionViewModel. A successful change posts an EventBus
 * MessageEvent whose type follows the category. A rejected collect may lead to a bind dialog or to
 * CollectionChooseCreateFragment, whose onCollectionCreated callback retries collect with the new
 * collection id. The edit row and a rejected uncollect hand off to CollectionChooseListFragment.
 */
package tech.quamerel.judourili.ui.collection

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import dagger.android.support.AndroidSupportInjection

import tech.quamerel.judourili.event.MessageEvent

import tech.quamerel.judourili.util.ViewClickHelper

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.di.ViewModelProviderFactory
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.model.BuzzwordBean
import tech.quamerel.judourili.model.CollectResultBean
import tech.quamerel.judourili.model.CollectionBean
import tech.quamerel.judourili.model.CommentBean
import tech.quamerel.judourili.model.PoemBean
import tech.quamerel.judourili.model.PostBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.viewmodel.CollectionViewModel

class CollectionChooseToastFragment : DialogFragment(), HasAndroidInjector, CollectionChooseCreateFragment.ChooseListener {

    @Inject
    lateinit var childInjector: DispatchingAndroidInjector<Any>

    @Inject
    lateinit var viewModelFactory: ViewModelProviderFactory
    /**
     * Lazy so that the factory, injected in onAttach, is already set when onStart first uses the
     * view model.
     */
    private val viewModel: CollectionViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(CollectionViewModel::class.java)
    }

    private var category: String? = null
    private var detailId: String? = null
    private var toastLayout: LinearLayout? = null
    private var titleView: TextView? = null

    /**
     * Chooses the action in onStart: true cancels the existing collect, false collects.
     */
    private var collected = false

    private fun isShowing(): Boolean {
        this.dialog?.let { return it.isShowing }
        return false
    }


    override fun androidInjector(): AndroidInjector<Any> = childInjector

    /**
     * Several paths call dismiss, such as the delayed handler, the callbacks and the edit click,
     * so the call is ignored once the dialog is no longer showing; for example, the 2000 ms timer
     * may fire after the user has already closed it.
     */
    override fun dismiss() {
        if (!isShowing()) {
            return
        }
        super.dismiss()
    }

    override fun onCancel() {
        dismiss()
    }

    override fun onAttach(context: Context) {
        // Injection runs before super.onAttach, so the injected fields exist for every later
        // lifecycle step.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Inflated with a null parent because the AlertDialog, not a container, takes the view.
        val root = activity?.layoutInflater?.inflate(R.layout.fragment_collection_choose_toast, null)
        toastLayout = root?.findViewById(R.id.cl_collection_toast)
        titleView = root?.findViewById(R.id.tv_collection_toast_title)
        // Tapping edit replaces this toast with the list chooser for the same category and id.
        // Null values become empty strings.
        root?.findViewById<LinearLayout>(R.id.ll_collection_choose_toast_edit)?.let {
            ViewClickHelper.setOnClick(it) {
                val listFragment = CollectionChooseListFragment()
                listFragment.setCategory(category ?: "")
                listFragment.setDetailId(detailId ?: "")
                listFragment.show(parentFragmentManager, "CollectionChooseListFragment")
                dismiss()
            }
        }
        builder.setView(root)
        return builder.create()
    }

    override fun onStart() {
        super.onStart()
        // Strips the padding, stretches the width and clears the dim and background so the dialog
        // looks like a full-width toast at the bottom. FLAG_NOT_FOCUSABLE leaves input with the
        // window behind it.
        dialog?.window?.decorView?.setPadding(0, 0, 0, 0)
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog?.window?.attributes?.dimAmount = 0f
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Writing the attributes back applies the changed dimAmount to the window.
        dialog?.window?.attributes = dialog?.window?.attributes
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setWindowAnimations(R.style.ActionSheetDialogAnimation)

        // The request starts in onStart, so it is sent again each time the fragment starts.
        if (collected) {
            viewModel.cancelCollect(detailId ?: "", category ?: "", object : ApiCallback<CollectResultBean> {
                override fun onSuccess(data: CollectResultBean) {
                    if (data.ok == true) {
                        ToastUtils.showShort(R.string.collection_cancel_collect_toast)
                        postCollectEvent(false)
                        dismiss()
                    } else {
                        // If the uncollect is rejected, the list chooser opens, but only while the
                        // fragment is attached, because parentFragmentManager needs an attached
                        // fragment.
                        if (isAdded) {
                            val listFragment = CollectionChooseListFragment()
                            listFragment.setCategory(category ?: "")
                            listFragment.setDetailId(detailId ?: "")
                            listFragment.show(parentFragmentManager, "CollectionChooseListFragment")
                        }
                        dismiss()
                    }
                }

                override fun onFailure(e: ApiException) {
                    dismiss()
                }
            })
        } else {
            collect("")
        }
    }

    private fun collect(collectionId: String) {
        viewModel.collect(detailId ?: "", category ?: "", collectionId, null,  object : ApiCallback<CollectResultBean> {
            override fun onSuccess(data: CollectResultBean) {
                // On success, a non-empty collection name is appended to the title. The toast
                // layout slides to translationY 0 over 250 ms, and the dialog closes 2000 ms
                // later.
                if (data.ok == true) {
                    postCollectEvent(true)
                    val collectionName = data.collection?.name
                    if (collectionName != null && collectionName.isNotEmpty()) {
                        updateTitle(data.collection!!.name!!)
                    }
                    toastLayout?.animate()?.apply {
                        duration = 250
                    }?.translationY(0f)?.start()
                    Handler(Looper.getMainLooper()).postDelayed({
                        dismiss()
                    }, 2000)
                } else {
                    // The checks for a rejected collect run in order: forbidden publishing first,
                    // then the bind requirement, and only then the create chooser. The first two
                    // also close the dialog.
                    if (ConfigUtil.getInstance().config?.forbiddenPublish == true) {
                        ToastUtils.showShort(ConfigUtil.getInstance().config!!.forbiddenPublishTips!!)
                        dismiss()
                        return
                    }

                    if (ReviewPromptState.isBindRequired()) {
                        JumpRouter.showBindDialog(requireActivity())
                        dismiss()
                        return
                    }
                    // This branch leaves the toast open. It closes later through
                    // onCollectionCreated or another dismiss call.
                    if (isAdded) {
                        val createFragment = CollectionChooseCreateFragment()
                        createFragment.setListener(this@CollectionChooseToastFragment)
                        createFragment.setCategory(category ?: "")
                        createFragment.show(parentFragmentManager, "CollectionChooseCreateFragment")
                    }
                }
            }

            // Any network failure closes the dialog without a message.
            override fun onFailure(e: ApiException) {
                dismiss()
            }
        })
    }

    /**
     * Each of the five listed categories posts its own MessageType, with a map built by that
     * bean's helper. Any other category, including null, posts nothing. detailId must be non-null
     * for the listed categories, or !! throws.
     */
    private fun postCollectEvent(isCollect: Boolean) {
        when (category) {
            "sentence" -> {
                val map = SentenceBean.buildCollectHandleMsg(detailId!!, true, isCollect)
                EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, map))
            }
            "poem" -> {
                val map = PoemBean.buildCollectParams(detailId!!, true, isCollect)
                EventBus.getDefault().post(MessageEvent(MessageType.POEM_HANDLE_MSG, map))
            }
            "buzzword" -> {
                val map = BuzzwordBean.getCollectHandleMsg(detailId!!, true, isCollect)
                EventBus.getDefault().post(MessageEvent(MessageType.BUZZWORD_HANDLE_MSG, map))
            }
            "post" -> {
                val map = PostBean.getCollectHandleMsg(detailId!!, true, isCollect)
                EventBus.getDefault().post(MessageEvent(MessageType.POST_HANDLE_MSG, map))
            }
            "comment" -> {
                val map = CommentBean.buildCollectParams(detailId!!, true, isCollect)
                EventBus.getDefault().post(MessageEvent(MessageType.COMMENT_HANDLE_MSG, map))
            }
        }
    }

    fun setCategory(category: String) {
        this.category = category
    }

    fun setDetailId(detailId: String) {
        this.detailId = detailId
    }

    fun setCollected(isCollected: Boolean) {
        this.collected = isCollected
    }

    /**
     * If the created collection has an id, collect runs again into it. Without an id, the toast
     * closes.
     */
    override fun onCollectionCreated(collection: CollectionBean) {
        collection.id?.let {
            collect(it.toString())
        } ?: run {
            dismiss()
        }
    }

    /**
     * The title is the default title string followed directly by the name, with no separator.
     */
    fun updateTitle(collectionName: String) {
        titleView?.text = String.format("%s%s",
            StringUtils.getString(R.string.collection_toast_default_title), collectionName)
    }
}
