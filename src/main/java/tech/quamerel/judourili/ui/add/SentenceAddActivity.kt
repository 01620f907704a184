/*
 * Screen for adding a new sentence, or editing an existing one, with an optional author, reference
 * and one cover image. The companion starter passes the beans as extras. When a sentence arrives,
 * onPreInit switches to edit mode and prefills from it; otherwise it may restore a JSON draft from
 * SPUtil and show a rules dialog. Each text change and picker result calls onPrePublish, which in
 * create mode saves the current state back as the draft. checkPublishable holds the send until the
 * image has a URL, then calls updateSentence or createSentence and finishes 250 ms after success.
 */
package tech.quamerel.judourili.ui.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import drafts.DiaryDraft
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.util.ViewClickHelper
import tech.quamerel.judourili.util.onClick

import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.AuthorBean
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.ReferenceBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.util.ContextUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.JumpRouter
import tech.quamerel.judourili.util.ReviewPromptState
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.viewmodel.SentenceViewModel

/**
 * 收藏句子
 */
class SentenceAddActivity : AddBaseActivity() {

    companion object {
        /**
         * Any of the three beans may be null, and only a non-null sentence puts the screen into
         * edit mode.
         */
        fun startActivity(activity: Activity, sentenceBean: SentenceBean?, authorBean: AuthorBean?, referenceBean: ReferenceBean?) {
            val intent = Intent(activity, SentenceAddActivity::class.java)
            intent.putExtra("sentence", sentenceBean)
            intent.putExtra("author", authorBean)
            intent.putExtra("reference", referenceBean)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }
    }

    /**
     * Non-null only in edit mode, and checkPublishable uses it to choose between update and
     * create.
     */
    private var sentence: SentenceBean? = null
    private var author: AuthorBean? = null
    private var reference: ReferenceBean? = null
    /**
     * Either created empty by getDraft or replaced by the bean parsed from the stored JSON in
     * onPreInit.
     */
    private var draft: DiaryDraft? = null
    private var gson: Gson? = null
    private val sentenceViewModel: SentenceViewModel by lazy {
        ViewModelProvider(this, viewModelFactory)[SentenceViewModel::class.java]
    }

    private lateinit var authorContent: ConstraintLayout
    private lateinit var referenceContent: ConstraintLayout
    private lateinit var authorTextView: TextView
    private lateinit var referenceTextView: TextView

    /**
     * The !! holds because the field is assigned just above whenever it was null, so callers can
     * write draft fields without null checks.
     */
    private fun getDraft(): DiaryDraft {
        if (draft == null) {
            draft = DiaryDraft()
        }
        return draft!!
    }

    /**
     * Author and reference are rebuilt from only the stored id and name, so their other fields
     * keep default values. A non-empty imageUrl becomes an UploadImageBean that already has a URL,
     * which lets checkPublishable skip uploading it again.
     */
    private fun restoreDraft() {
        contentEditText.setText(getDraft().content ?: "")
        getDraft().authorId?.also {
            author = AuthorBean()
            author?.id = it
            author?.name = getDraft().authorName
        }
        getDraft().referenceId?.also {
            reference = ReferenceBean()
            reference?.id = it
            reference?.name = getDraft().referenceName
        }
        getDraft().imageUrl?.also {
            if (it.isNotEmpty()) {
                uploadImage = UploadImageBean()
                uploadImage!!.imageUrl = it
                deleteImageView.visibility = View.VISIBLE
                // Glide loads only while ContextUtil.isValid reports the activity as usable, and
                // the image is center-cropped and then rounded with a 2dp radius.
                if (ContextUtil.isValid(this)) {
                    val request = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(2f)))
                    Glide.with(this).load(ImageSaveUtils.getThumbnailUrl(draft?.imageUrl, 4)).apply(request).into(coverImageView)
                }
            }
        }
    }

    private fun getGson(): Gson {
        if (gson == null) {
            gson = Gson()
        }
        return gson!!
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        titleTextView.setText(R.string.sentence_collect)
        authorContent = findViewById(R.id.cl_add_author_content)
        referenceContent = findViewById(R.id.cl_add_reference_content)
        authorTextView = findViewById(R.id.tv_add_author)
        referenceTextView = findViewById(R.id.tv_add_reference)
        contentEditText.setHint(R.string.add_sentence_hint)
        authorContent.visibility = View.VISIBLE
        referenceContent.visibility = View.VISIBLE
        ViewClickHelper.setOnClick(authorContent) {
            launchAuthorPicker()
        }
        ViewClickHelper.setOnClick(referenceContent) {
            launchReferencePicker()
        }
        // Any parcelable under "sentence" sets isEdited, which later stops onPrePublish and
        // saveDraft from touching the stored draft.
        sentence = intent.getParcelableExtra("sentence")
        sentence?.also {
            isEdited = true
        }
        sentence?.also {
            contentEditText.setText(it.content)
            author = it.author
            reference = it.reference
            // Only the first picture is shown as the cover.
            if (!it.pictures.isNullOrEmpty()) {
                deleteImageView.visibility = View.VISIBLE
                if (ContextUtil.isValid(this)) {
                    val picture = it.pictures!![0]
                    val placeholder = RequestOptions().transform(CenterCrop(), RoundedCorners(SizeUtils.dp2px(2f)))
                    Glide.with(this).load(ImageSaveUtils.getThumbnailUrl(picture.url, 4)).apply(placeholder).into(coverImageView)
                }
            }
        } ?: run {
            // Create mode takes author and reference from the extras, which may both be null.
            author = intent.getParcelableExtra("author")
            reference = intent.getParcelableExtra("reference")
            val draftText = SPUtil.getInstance().getSentenceDraftJsonString()
            // Missing or empty stored text gives a null bean, so no draft is applied.
            val draftBean: DiaryDraft? = if (!draftText.isNullOrEmpty()) getGson().fromJson(draftText, DiaryDraft::class.java) else null
            draftBean?.also {
                this.draft = it
                // The draft is restored into the views only when the caller passed neither author
                // nor reference. Otherwise onPrePublish rewrites the stored draft from the current
                // screen instead.
                if (author == null && reference == null) {
                    restoreDraft()
                } else {
                    onPrePublish()
                }
            }
            // The dialog shows only when markReviewDialogShown returns true and the activity is
            // not finishing. It lists three tips, numbered 1 to 3, with a single acknowledge
            // button.
            if (ReviewPromptState.markReviewDialogShown() && !isFinishing) {
                val descList: MutableList<BasePopDialogBean> = mutableListOf()
                descList.add(BasePopDialogBean().apply {
                    index = 1
                    title = StringUtils.getString(R.string.rule_pop_desc_tips_1)
                })
                descList.add(BasePopDialogBean().apply {
                    index = 2
                    title = StringUtils.getString(R.string.rule_pop_desc_tips_2)
                })
                descList.add(BasePopDialogBean().apply {
                    index = 3
                    title = StringUtils.getString(R.string.rule_pop_desc_tips_3)
                })
                BasePopDialog(this, StringUtils.getString(R.string.rule_pop_title), descList, null, listOf(StringUtils.getString(R.string.i_know)), null).showDialog()
            }
        }
        // Runs after both branches, so the labels show the edited sentence, the passed beans or
        // the restored draft.
        author?.also {
            authorTextView.text = it.name
        }
        reference?.also {
            referenceTextView.text = it.name
        }
        // The listener is added after every prefill above, so those setText calls don't write a
        // draft, while each later edit does.
        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onPrePublish()
            }

            override fun afterTextChanged(s: Editable?) {}

        })
    }

    override fun getUploadType(): String {
        return "sentence"
    }

    override fun getMinLength(): Int = 5

    /**
     * In create mode this empties the stored sentence draft. It runs after a successful create, so
     * the next visit starts blank.
     */
    override fun saveDraft() {
        super.saveDraft()
        if (isEdited) {
            return
        }
        SPUtil.getInstance().setSentenceDraftJsonString("")
    }

    /**
     * Edit mode writes nothing, so editing a sentence never overwrites the create-mode draft.
     */
    override fun onPrePublish() {
        super.onPrePublish()
        if (isEdited) {
            return
        }
        val content = contentEditText.text.toString()
        // Evaluates to "" unless the upload bean exists and has a non-empty URL.
        val imageUrl = if (uploadImage != null && !uploadImage!!.imageUrl.isNullOrEmpty()) uploadImage!!.imageUrl
                ?: "" else ""
        // Empty text with no image URL stores "" instead of an empty draft object, and the next
        // onPreInit then parses nothing.
        if (content.isEmpty() && imageUrl.isEmpty()) {
            SPUtil.getInstance().setSentenceDraftJsonString("")
        } else {
            getDraft().content = content
            getDraft().imageUrl = imageUrl
            // Author and reference are written only when set, so a null one leaves the draft's
            // previous id and name in place.
            author?.also {
                getDraft().authorId = it.id
                getDraft().authorName = it.name
            }
            reference?.also {
                getDraft().referenceId = it.id
                getDraft().referenceName = it.name
            }
            SPUtil.getInstance().setSentenceDraftJsonString(getGson().toJson(getDraft()) ?: "")
        }
    }

    /**
     * Returns false only while the image is still compressing. Every other path returns true,
     * including a repeat tap while isProcessing is set and a base-class rejection.
     */
    override fun checkPublishable(): Boolean {
        if (isProcessing) {
            return true
        }
        if (super.checkPublishable()) {
            // The flag is set before any upload or network call so a second tap does nothing, and
            // each callback clears it.
            isProcessing = true
            showProgress(R.string.sending)
        } else {
            return true
        }
        if (uploadImage != null) {
            if (uploadImage!!.isCompressing) {
                return false
            } else {
                // If the image has no URL yet, this starts an upload unless one is running and
                // returns without sending. isProcessing stays set and the progress stays shown.
                if (uploadImage!!.imageUrl == null) {
                    if (!uploadImage!!.isUploading) {
                        uploadImage()
                    }
                    return true
                }
            }
        }
        val authorId = author?.id
        val referenceId = reference?.id
        // Create mode gives null with no image, otherwise the URL or "". Editing with a new image
        // gives its URL or "". Editing a sentence with one picture after the cover was removed
        // gives null.
        val urls: String? = if (sentence == null) {
            uploadImage?.let { it.imageUrl ?: "" }
        } else if (uploadImage != null) {
            uploadImage!!.imageUrl ?: ""
        } else {
            // keep the existing picture unless the cover was removed
            val pictures = sentence!!.pictures
            if (!pictures.isNullOrEmpty() && !isCoverDeleted()) pictures[0].url ?: "" else null
        }
        sentence?.also {
            // A missing uuid is sent as "".
            sentenceViewModel.updateSentence(it.uuid ?: "", contentEditText.text?.toString()
                    ?: "", authorId, referenceId, urls
                    , object : ApiCallback<SentenceBean> {
                override fun onSuccess(any: SentenceBean) {
                    dismissProgress()
                    ToastUtils.showShort(R.string.edit_success)
                    postSentenceEvent("edit", any)
                    // The screen finishes 250 ms later on the main looper, and isProcessing is
                    // cleared only at that point, so taps in between are still ignored.
                    Handler(Looper.getMainLooper()).postDelayed({
                        finishWithAnimation()
                        isProcessing = false
                    }, 250)
                }

                // A failed edit leaves the screen open with its content so the user can retry.
                override fun onFailure(e: ApiException) {
                    dismissProgress()
                    isProcessing = false
                }
            })
        } ?: sentenceViewModel.createSentence(contentEditText.text?.toString()
                ?: "", authorId, referenceId, urls, object : ApiCallback<SentenceBean> {
            override fun onSuccess(any: SentenceBean) {
                dismissProgress()
                ToastUtils.showShort(R.string.publish_success)
                // Clears the stored draft, because the content is now published.
                saveDraft()
                // Raises the global refresh flag before the screen closes.
                GlobalData.getInstanceLazy().needRefreshMine = true
                TaskUtil.getInstance().handleTask(2)
                postSentenceEvent("add", any)
                Handler(Looper.getMainLooper()).postDelayed({
                    JumpRouter.onSentencePublished(this@SentenceAddActivity)
                    finishWithAnimation()
                    isProcessing = false
                }, 250)
            }

            // A failed create keeps the stored draft, since saveDraft runs only on success.
            override fun onFailure(e: ApiException) {
                isProcessing = false
                dismissProgress()
            }
        })
        return true
    }

    private fun launchAuthorPicker() {
        // The 0 and 1 passed here match the "type" values that the two launchers check, and the
        // last argument says whether a value is already chosen.
        JumpRouter.openSourceSearch(this, authorLauncher, 0, author != null)
    }

    private fun launchReferencePicker() {
        JumpRouter.openSourceSearch(this, referenceLauncher, 1, reference != null)
    }

    /**
     * Accepts only resultCode 100 with type 0 and a non-null "data" parcelable. Anything else
     * leaves the author unchanged. A match updates the label and then the draft.
     */
    private val authorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 100) {
            it.data?.extras?.also { bundle ->
                if (bundle.getInt("type") == 0) {
                    bundle.getParcelable<AuthorBean?>("data")?.also { authorBean ->
                        author = authorBean
                        authorTextView.text = author!!.name
                        onPrePublish()
                    }
                }
            }
        }
    }
    /**
     * Same as the author launcher, but for type 1 and a ReferenceBean.
     */
    private val referenceLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == 100) {
            it.data?.extras?.also { bundle ->
                if (bundle.getInt("type") == 1) {
                    bundle.getParcelable<ReferenceBean?>("data")?.also { refereceBean ->
                        reference = refereceBean
                        referenceTextView.text = reference!!.name
                        onPrePublish()
                    }
                }
            }
        }
    }

    /**
     * A null bean posts nothing. The map carries the uuid, "edit" or "add", and the sentence
     * serialized by a new Gson, not the cached one.
     */
    private fun postSentenceEvent(type: String, sentenceBean: SentenceBean?) {
        sentenceBean ?: return
        val map = HashMap<String, String>()
        map["uuid"] = sentenceBean.uuid ?: ""
        map["type"] = type
        map["data"] = Gson().toJson(sentenceBean)
        EventBus.getDefault().post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, map))
    }

}
