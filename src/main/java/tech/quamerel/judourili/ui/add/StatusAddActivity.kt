/*
 * Screen for composing a status post, built on AddBaseActivity. It adds a private switch and an
 * optional warning taken from remote config, and it restores an unsent draft (text, private flag,
 * image URL) stored as JSON in shared preferences. Every text edit or switch change runs
 * onPrePublish, which rewrites or clears that stored draft. Publishing goes through
 * checkPublishable, which handles a pending image first and only then calls
 * StatusViewModel.postStatus. On success it clears the draft, flags the mine and square feeds for
 * refresh, posts an EventBus message, and closes after a short delay, while isProcessing blocks
 * repeated sends.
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

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.kyleduo.switchbutton.SwitchButton

import drafts.DiaryDraft
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus

import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.StatusBean
import tech.quamerel.judourili.model.UploadImageBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.util.ConfigUtil
import tech.quamerel.judourili.util.ImageSaveUtils
import tech.quamerel.judourili.util.NetworkUtils2
import tech.quamerel.judourili.util.SPUtil
import tech.quamerel.judourili.util.TaskUtil
import tech.quamerel.judourili.viewmodel.StatusViewModel

class StatusAddActivity : AddBaseActivity() {
    private lateinit var privateContent: ConstraintLayout
    private lateinit var tipsContainer: ConstraintLayout
    private lateinit var privateSwitch: SwitchButton
    private var draft: DiaryDraft? = null
    private var gson: Gson? = null
    /**
     * Created on first access, which happens only when checkPublishable reaches postStatus.
     */
    private val statusViewModel by lazy {
        ViewModelProvider(this, viewModelFactory).get(StatusViewModel::class.java)
    }

    companion object {
        fun startActivity(activity: Activity) {
            val intent = Intent(activity, StatusAddActivity::class.java)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.anim_activity_present, R.anim.anim_activity_silent)
        }
    }

    /**
     * One draft object is reused by every onPrePublish call; onPreInit replaces it with the
     * restored draft when one is stored.
     */
    private fun getDraft(): DiaryDraft {
        if (draft == null) {
            draft = DiaryDraft()
        }
        return draft!!
    }

    private fun getGson(): Gson {
        if (gson == null) {
            gson = Gson()
        }
        return gson!!
    }

    /**
     * Posts STATUS_HANDLE_MSG with the id (0 when null), the action "add" and the whole bean as
     * JSON; a null bean posts nothing.
     */
    private fun postStatusHandleMessage(bean: StatusBean?) {
        if (bean == null) {
            return
        }
        val map = hashMapOf<String, String>()
        map["id"] = "${bean.id ?: 0}"
        map["type"] = "add"
        map["data"] = Gson().toJson(bean)
        EventBus.getDefault().post(MessageEvent(MessageType.STATUS_HANDLE_MSG, map))
    }

    override fun onPreInit(savedInstanceState: Bundle?) {
        super.onPreInit(savedInstanceState)
        titleTextView.setText(R.string.dynamic)
        privateContent = findViewById(R.id.cl_add_private_content)
        tipsContainer = findViewById(R.id.cl_add_tips_container)
        privateSwitch = findViewById(R.id.sb_add_private)
        contentEditText.setHint(R.string.add_status_hint)
        privateContent.visibility = View.VISIBLE
        val config = ConfigUtil.getInstance().config
        // The warning is shown only when config exists and postWarning is non-empty, which is what
        // guards the !! on the next line.
        if (!config?.postWarning.isNullOrEmpty()) {
            tipsContainer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_add_tips_title).text =
                ConfigUtil.getInstance().config!!.postWarning!!
        }

        val draftString = SPUtil.getInstance().statusDraftJsonString
        if (!draftString.isNullOrEmpty()) {
            // Reads the preference a second time; the null check covers a stored value that Gson
            // parses to null.
            draft = getGson().fromJson(SPUtil.getInstance().statusDraftJsonString, DiaryDraft::class.java)
            if (null != draft) {
                contentEditText.setText(draft?.content ?: "")
                privateSwitch.isChecked = draft?.isPrivate ?: false

                // A restored image URL becomes a fresh UploadImageBean with only imageUrl set, so
                // checkPublishable treats it as already uploaded and skips the upload step. The
                // preview loads only when online, but the URL is kept either way.
                if (!draft?.imageUrl.isNullOrEmpty()) {
                    deleteImageView.visibility = View.VISIBLE
                    uploadImage = UploadImageBean()
                    uploadImage!!.imageUrl = draft!!.imageUrl
                    if (NetworkUtils2.isNetworkAvailable(this)) {
                        val radius = SizeUtils.dp2px(2f)
                        val requestOptions = RequestOptions().transform(CenterCrop(), RoundedCorners(radius))
                        val imageUrl = ImageSaveUtils.getThumbnailUrl(draft?.imageUrl, 4)
                        Glide.with(this).load(imageUrl).apply(requestOptions).into(coverImageView)
                    }
                }
            }
        }

        // Listeners are attached after the draft is restored, so setting the text and the switch
        // above does not trigger onPrePublish.
        contentEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                onPrePublish()
            }
        })

        privateSwitch.setOnCheckedChangeListener { _, isChecked ->
            onPrePublish()
        }
    }

    /**
     * Runs the base version and then empties the stored status draft; onSuccess relies on this to
     * discard the published post.
     */
    override fun saveDraft() {
        super.saveDraft()
        SPUtil.getInstance().statusDraftJsonString = ""
    }

    /**
     * Keeps the stored draft in step with the form: with no text and no image the string is
     * emptied; with text "hi" and no image it stores JSON holding content "hi", imageUrl "" and
     * the switch state.
     */
    override fun onPrePublish() {
        super.onPrePublish()
        val content = contentEditText.text.toString()
        val url = uploadImage?.imageUrl ?: ""
        if (content.isEmpty() && url.isEmpty()) {
            SPUtil.getInstance().statusDraftJsonString = ""
        } else {
            getDraft().content = content
            getDraft().imageUrl = url
            getDraft().isPrivate = privateSwitch.isChecked
            SPUtil.getInstance().statusDraftJsonString = getGson().toJson(getDraft()) ?: ""
        }
    }

    override fun getUploadType(): String {
        return "status"
    }

    override fun getMinLength(): Int {
        return 0
    }

    override fun checkPublishable(): Boolean {
        // A send already underway reports true without posting again.
        if (isProcessing) {
            return true
        }

        if (super.checkPublishable()) {
            // The flag and progress dialog are set before the image checks, so the early returns
            // below leave the send marked as in progress.
            isProcessing = true
            showProgress(R.string.sending)

            if (uploadImage != null && uploadImage!!.isCompressing) {
                return false
            }

            // When an image is chosen but has no URL yet, an upload is started unless one is
            // already running, and nothing is posted; postStatus is reached only with no image or
            // with an uploaded URL.
            if (uploadImage != null && uploadImage!!.imageUrl == null) {
                if (!uploadImage!!.isUploading) {
                    uploadImage()
                }
                return true
            }

            // No image is sent as an empty string.
            val imageUrl = uploadImage?.imageUrl ?: ""
            statusViewModel.postStatus(
                contentEditText.text?.toString() ?: "",
                privateSwitch.isChecked,
                imageUrl,
                object : ApiCallback<StatusBean> {
                    override fun onFailure(e: ApiException) {
                        dismissProgress()
                        // Clearing the flag lets the user tap publish again; no message is shown
                        // here.
                        isProcessing = false
                    }

                    override fun onSuccess(any: StatusBean) {
                        dismissProgress()
                        ToastUtils.showShort(R.string.publish_success)
                        saveDraft()
                        GlobalData.instance.needRefreshMine = true
                        // The square feed is flagged only for non-private posts; a null isPrivate
                        // counts as public.
                        if (any.isPrivate != true) {
                            GlobalData.instance.needRefreshSquare = true
                        }
                        TaskUtil.getInstance().handleTask(2)
                        postStatusHandleMessage(any)

                        // The screen closes 250 ms later, and isProcessing is reset only then, so
                        // taps during the delay are ignored by the guard at the top.
                        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                            override fun run() {
                                finishWithAnimation()
                                isProcessing = false
                            }
                        }, 250)
                    }
                })
        }

        return true
    }
}
