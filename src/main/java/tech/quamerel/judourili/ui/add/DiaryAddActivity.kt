/*
 * Screen for writing a new diary entry or editing an existing one, built on the shared add-screen
 * base class. onPreInit fills the form from a DiaryBean passed in the intent (edit mode) or from a
 * JSON draft kept in SPUtil (new mode). It wires text and privacy-switch changes to onPrePublish,
 * which rewrites that draft on each change while not editing. checkPublishable uses isProcessing
 * to block double submission, waits for any picked image to be uploaded, then asks the view model
 * to create or update. On success it posts a DIARY_HANDLE_MSG event and closes the screen after a
 * short delay.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import tech.quamerel.judourili.util.ViewClickHelper
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.kyleduo.switchbutton.SwitchButton
import drafts.DiaryDraft
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.BasePopDialogBean
import tech.quamerel.judourili.model.DiaryBean
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.ui.dialog.BasePopDialog
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.viewmodel.DiaryViewModel

/**
 * 日记添加页面
 */
class DiaryAddActivity : AddBaseActivity() {

    /**
     * Resolved on first access through the inherited viewModelFactory; ViewModelProvider hands
     * back the same instance for this activity on later lookups.
     */
    private val mDiaryViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(DiaryViewModel::class.java)
    }

    /**
     * Created lazily by getGson and reused for reading and writing the draft JSON.
     */
    private var gson: Gson? = null

    private var diary: DiaryBean? = null
    /**
     * Holds the draft restored from preferences or built by getDraft; it is only written back in
     * new-diary mode.
     */
    private var draft: DiaryDraft? = null

    private lateinit var addTipsContainer: ConstraintLayout
    private lateinit var privateContent: ConstraintLayout
    private lateinit var privateSwitchButton: SwitchButton

    /**
     * 获取草稿对象
     */
    private fun getDraft(): DiaryDraft {
        // Creates an empty draft when none was restored, so onPrePublish always has one to fill.
        if (draft == null) draft = DiaryDraft()
        return draft!!
    }

    /**
     * 获取日记ViewModel
     */
    private fun getDiaryViewModel(): DiaryViewModel {
        return mDiaryViewModel
    }

    /**
     * 获取Gson对象
     */
    private fun getGson(): Gson {
        if (gson == null) gson = Gson()
        return gson!!
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)

        titleTextView.setText(R.string.diary)

        privateContent = findViewById(R.id.cl_add_private_content)
        addTipsContainer = findViewById(R.id.cl_add_tips_container)
        privateSwitchButton = findViewById(R.id.sb_add_private)

        contentEditText.setHint(R.string.add_diary_hint)
        addTipsContainer.visibility = View.VISIBLE
        privateContent.visibility = View.VISIBLE

        val tipTextView = findViewById<TextView>(R.id.tv_add_tips_title)
        tipTextView.setText(R.string.add_diary_tips)

        // A non-null extra switches the screen into edit mode; startActivity called without a bean
        // puts null here.
        diary = intent.getParcelableExtra("diary")

        if (diary != null) {
            isEdited = true
        }

        if (diary != null) {
            // Edit mode never reads the stored draft, so the form shows only the diary being
            // edited.
            privateSwitchButton.isChecked = diary?.isPrivate ?: false
            contentEditText.setText(diary?.content ?: "")
            val pictures = diary?.pictures
            if (!pictures.isNullOrEmpty()) {
                deleteImageView.visibility = View.VISIBLE
                // The cover preview is loaded only on Wi-Fi; otherwise the delete icon is shown
                // with no image loaded.
                if (NetworkUtils2.isWifiConnected(this)) {
                    // Only the first picture is used as the cover.
                    val bean = pictures[0]
                    // Center-crops to the view, then rounds the corners by 2dp converted to
                    // pixels.
                    val cornerRadius = SizeUtils.dp2px(2f)
                    val bitmapTransform = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                    val imageUrl = ImageSaveUtils.getThumbnailUrl(bean.url, 4)
                    Glide.with(this)
                        .load(imageUrl)
                        .apply(bitmapTransform)
                        .into(coverImageView)
                }
            }
        } else {
            val diaryDraftJsonString = SPUtil.getInstance().getDiaryDraftJsonString()
            // A null or empty draft string means there is no draft, so the form starts empty.
            if (!diaryDraftJsonString.isNullOrEmpty()) {
                // The string is read from preferences again and parsed; a null result leaves the
                // form empty.
                draft =
                    getGson().fromJson(SPUtil.getInstance().getDiaryDraftJsonString(), DiaryDraft::class.java)
                if (draft != null) {
                    contentEditText.setText(draft?.content ?: "")
                    privateSwitchButton.isChecked = draft?.isPrivate ?: false
                    val imageUrl = draft?.imageUrl
                    if (!imageUrl.isNullOrEmpty()) {
                        deleteImageView.visibility = View.VISIBLE
                        // Rebuilding uploadImage with the stored URL marks the image as already
                        // uploaded, so checkPublishable will not upload it again.
                        uploadImage = UploadImageBean()
                        uploadImage?.imageUrl = imageUrl
                        if (NetworkUtils2.isWifiConnected(this)) {
                            val cornerRadius = SizeUtils.dp2px(2f)
                            val bitmapTransform = RequestOptions().transform(CenterCrop(), RoundedCorners(cornerRadius))
                            val uploadImageUrl = ImageSaveUtils.getThumbnailUrl(imageUrl, 4)
                            Glide.with(this)
                                .load(uploadImageUrl)
                                .apply(bitmapTransform)
                                .into(coverImageView)
                        }
                    }
                }
            }
        }

        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            // Every text change reruns onPrePublish, which in new mode rewrites the draft in
            // preferences.
            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                onPrePublish()
            }

            override fun afterTextChanged(editable: Editable?) {}
        })

        privateSwitchButton.setOnCheckedChangeListener { _, _ ->
            onPrePublish()
        }

        ViewClickHelper.setOnClick(addTipsContainer) {
            showTipsDialog()
        }
    }

    override fun getUploadType(): String {
        return "diary"
    }

    override fun getMinLength(): Int {
        return 1
    }

    override fun saveDraft() {
        super.saveDraft()
        // Edit mode returns before clearing, so a draft of a new diary saved earlier survives
        // editing another entry.
        if (isEdited) return
        // 非编辑模式下清空本地草稿
        SPUtil.getInstance().setDiaryDraftJsonString("")
    }

    override fun onPrePublish() {
        super.onPrePublish()
        // Editing an existing diary never writes the draft.
        if (isEdited) return
        val content = contentEditText.text.toString()
        val imageUrl = uploadImage?.imageUrl ?: ""
        // 内容和图片都为空时清空草稿，否则保存草稿
        if (content.isEmpty() && imageUrl.isEmpty()) {
            SPUtil.getInstance().setDiaryDraftJsonString("")
            return
        }
        getDraft().content = content
        getDraft().imageUrl = imageUrl
        getDraft().isPrivate = privateSwitchButton.isChecked
        // Example: text "hi" with no image and the switch on stores content "hi", imageUrl "" and
        // isPrivate true.
        SPUtil.getInstance().setDiaryDraftJsonString(getGson().toJson(getDraft()) ?: "")
    }

    override fun checkPublishable(): Boolean {
        // A second tap while a request is in flight is absorbed and reported as handled.
        if (isProcessing) return true
        if (super.checkPublishable()) {
            // Set before any network call, so repeated taps are ignored until a failure callback
            // or the delayed finish clears it.
            isProcessing = true
            showProgress(R.string.sending)
            if (uploadImage != null) {
                // While the image is still compressing, the method returns false without sending.
                if (uploadImage!!.isCompressing) return false
                // A missing URL means the image is not uploaded yet; the upload is started once,
                // and this call returns true without creating the diary.
                if (uploadImage!!.imageUrl == null) {
                    if (!uploadImage!!.isUploading) uploadImage()
                    return true
                }
            }

            // Stays null when there is no newly picked image and either this is a new diary or the
            // edited diary has no cover or its cover was deleted. Example: editing a diary with
            // one picture and an untouched cover sends that picture's URL.
            var imageUrl: String? = null
            if (uploadImage != null) {
                imageUrl = uploadImage?.imageUrl ?: ""
            } else if (diary != null) {
                val pictures = diary?.pictures
                if (!pictures.isNullOrEmpty() && !isCoverDeleted()) {
                    imageUrl = pictures[0]?.url ?: ""
                }
            }
            // A null diary means create; otherwise the diary's id selects the entry to update.
            if (diary == null) {
                getDiaryViewModel().createDiary(
                    contentEditText.text?.toString() ?: "",
                    privateSwitchButton.isChecked,
                    imageUrl,
                    object : ApiCallback<DiaryBean> {
                        override fun onSuccess(any: DiaryBean) {
                            dismissProgress()
                            ToastUtils.showShort(R.string.publish_success)
                            // In this branch isEdited is false, so this clears the stored draft
                            // after publishing.
                            saveDraft()
                            // needRefreshMine is always set; needRefreshDiary only when the
                            // returned diary is not marked private, and a null isPrivate counts as
                            // not private.
                            GlobalData.getInstanceLazy().needRefreshMine = true
                            if (any.isPrivate != true) {
                                GlobalData.getInstanceLazy().needRefreshDiary = true
                            }
                            TaskUtil.getInstance().handleTask(2)
                            postDiaryHandleMessage("add", any)
                            // Finishing is delayed 250 ms on the main looper, and isProcessing
                            // stays true until then, so no second publish can start.
                            Handler(Looper.getMainLooper()).postDelayed({
                                finishWithAnimation()
                                isProcessing = false
                            }, 250)
                        }

                        // On failure the progress is hidden and the guard released, so the user
                        // can tap publish again.
                        override fun onFailure(apiException: ApiException) {
                            dismissProgress()
                            isProcessing = false
                        }
                    })
            } else {
                getDiaryViewModel().updateDiary(
                    diary?.id.toString(), contentEditText.text?.toString() ?: "",
                    privateSwitchButton.isChecked, imageUrl, object : ApiCallback<DiaryBean> {
                        override fun onSuccess(any: DiaryBean) {
                            dismissProgress()
                            // Editing leaves the draft and the global refresh flags alone; only
                            // the edit event is posted.
                            ToastUtils.showShort(R.string.edit_success)
                            postDiaryHandleMessage("edit", any)
                            Handler(Looper.getMainLooper()).postDelayed({
                                finishWithAnimation()
                                isProcessing = false
                            }, 250)
                        }

                        override fun onFailure(apiException: ApiException) {
                            dismissProgress()
                            isProcessing = false
                        }
                    })
            }
        }
        return true
    }

    /**
     * 显示提示弹窗
     */
    private fun showTipsDialog() {
        // Skips showing a dialog on an activity that is already closing.
        if (isFinishing) return
        val list = arrayListOf<BasePopDialogBean>()
        val tips1 = BasePopDialogBean()
        tips1.index = 1
        tips1.title = StringUtils.getString(R.string.diary_tips_pop_desc_tips_1)
        list.add(tips1)
        val tips2 = BasePopDialogBean()
        tips2.index = 2
        tips2.title = StringUtils.getString(R.string.diary_tips_pop_desc_tips_2)
        list.add(tips2)
        val tips3 = BasePopDialogBean()
        tips3.index = 3
        tips3.title = StringUtils.getString(R.string.diary_tips_pop_desc_tips_3)
        list.add(tips3)
        // Three numbered tips under one title, with a single acknowledge button.
        val dialog = BasePopDialog(
            this, StringUtils.getString(R.string.diary_tips_pop_title),
            list, null, listOf(StringUtils.getString(R.string.i_know)), null
        )
        dialog.showDialog()
    }

    /**
     * 发布日记处理消息
     *
     * @param type 类型
     */
    private fun postDiaryHandleMessage(type: String, diary: DiaryBean?) {
        // Nothing is posted without a diary.
        if (diary == null) return
        val params = HashMap<String, String>()
        // A null id is sent as "0".
        params["id"] = (diary.id ?: 0L).toString()
        params["type"] = type
        // The whole diary is serialized, so the event carries the full entry as JSON alongside its
        // id and type.
        params["data"] = Gson().toJson(diary)
        EventBus.getDefault().post(MessageEvent(MessageType.DIARY_HANDLE_MSG, params))
    }

    companion object {
        /**
         * Omitting bean opens the screen for a new diary; passing one opens it for editing that
         * diary.
         */
        fun startActivity(activity: Activity, bean: DiaryBean? = null) {
            val intent = Intent(activity, DiaryAddActivity::class.java)
            intent.putExtra("diary", bean)
            activity.startActivity(intent)
            // Applies the transition to the calling activity right after starting the new one.
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }
    }
}
