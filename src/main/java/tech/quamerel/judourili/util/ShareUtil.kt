/*
 * Sends share content from the app to WeChat, QQ, QZone and Weibo through one shared instance.
 * shareImage and shareWebpage pick a platform from a channel number. The platform builder trims
 * the text to that platform's length caps and may load a cover bitmap with Glide before it sends.
 * The builder then hands the message to an SDK client, which is created on first use and cached in
 * a field. QQ, QZone and Weibo results come back only when the hosting Activity forwards its
 * activity result to onActivityResult. Those results then end in a success or failure toast.
 */
package tech.quamerel.judourili.util

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.StringUtils
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.TextObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.auth.AuthInfo
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.openapi.IWBAPI
import com.sina.weibo.sdk.openapi.WBAPIFactory
import com.sina.weibo.sdk.share.WbShareCallback
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import tech.quamerel.judourili.R
import tech.quamerel.judourili.app.BaseApplication
import tech.quamerel.judourili.model.ShareBean

/**
 * Acts as its own Weibo share callback. Callers get it through getInstance, so every caller shares
 * the cached SDK clients and qqListener.
 */
class ShareUtil : WbShareCallback {

    /**
     * Returns the Weibo client only after getOrCreateWeiboApi has run; before that it returns null
     * and creates nothing.
     */
    fun getWeiboApi(): IWBAPI? {
        return weiboApi
    }

    private var weiboApi: IWBAPI? = null
    private var wxApi: IWXAPI? = null
    private var tencent: Tencent? = null

    /**
     * One listener serves every QQ and QZone share and onActivityResult, so all their results
     * reach the same toasts.
     */
    private var qqListener: QqListener = QqListener()

    /**
     * Creates the WeChat client on first call, registers it under the same app id and caches it;
     * later calls reuse it. Every WeChat path checks installation through this method, so that
     * check also creates the client.
     */
    fun getOrCreateWxApi(): IWXAPI {
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(
                BaseApplication.context,
                "YOUR_WECHAT_APP_ID",
                false
            )
            wxApi!!.registerApp("YOUR_WECHAT_APP_ID")
        }
        return wxApi!!
    }

    /**
     * Must be called from the Activity that started a QQ, QZone or Weibo share. The listed request
     * codes go to the Tencent SDK with qqListener. Any other code goes to Weibo, which then calls
     * onComplete, onError or onCancel on this object.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // QQ / QQ空间分享的请求码
        if (requestCode == 10103
            || requestCode == 10104
            || requestCode == 11103
        ) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener)
        } else {
            // 接受微博分享的回调结果
            if (weiboApi != null) {
                // Skipped while the Weibo client was never created, since no Weibo share can be
                // pending then.
                weiboApi!!.doResultIntent(data, this)
            }
        }
    }

    fun showShareFailed() {
        ToastUtils.showShort(R.string.share_failed)
    }

    // channel: 0 微信好友，1 朋友圈，2 QQ，3 QQ空间，4 微博
    fun shareImage(
        activity: Activity,
        channel: Int,
        shareBean: ShareBean
    ) {
        // Channels outside 0 to 4 match no branch, so nothing is shared. Channels 2 and 3 both
        // reach shareToQQ2 and differ only in its isSession flag.
        when (channel) {
            0 -> shareImageToWx(true, shareBean)
            1 -> shareImageToWx(false, shareBean)
            2 -> shareToQQ2(true, activity, shareBean)
            3 -> shareToQQ2(false, activity, shareBean)
            4 -> shareToWeibo(activity, shareBean, true)
        }
    }

    // region 微博
    // 正文末尾附上作者、出处，非图片分享时再附上链接
    private fun shareToWeibo(
        activity: Activity,
        shareBean: ShareBean,
        isImage: Boolean
    ) {
        // Shows a toast and returns when Weibo is missing; the check itself creates and registers
        // the client.
        if (!getOrCreateWeiboApi().isWBAppInstalled) {
            ToastUtils.showShort(R.string.weibo_not_install)
            return
        }

        var content = shareBean.title ?: ""
        val author = shareBean.author ?: ""
        val reference = shareBean.reference ?: ""
        // The suffix depends on which of author and reference are non-empty; when both are empty
        // only the mention remains.
        var description: String = when {
            author.isNotEmpty() && reference.isNotEmpty() -> java.lang.String.format(
                "（%s %s） @SampleAccount",
                author,
                reference
            )
            author.isNotEmpty() -> java.lang.String.format(
                "（by %s） @SampleAccount",
                author
            )
            reference.isNotEmpty() -> java.lang.String.format(
                "（from %s） @SampleAccount",
                reference
            )
            else -> " @SampleAccount"
        }

        // For webpage shares, the link falls back to the fixed site when shareUrl is null or
        // empty. The link is appended after a space and counts against the 140-character budget
        // below.
        if (!isImage) {
            val url =
                if (shareBean.shareUrl.isNullOrEmpty()) "https://www.quotes.example" else shareBean.shareUrl!!
            description = java.lang.String.format("%s %s", description, url)
        }

        // Keeps the full text at 140 characters or fewer by leaving the description intact and
        // cutting the title to 137 minus its length, plus "...". Example: a 20-character
        // description and a 150-character title give 117 characters, then "...", then 20, which is
        // 140 in total. The cut only happens when the title is longer than 140 minus the
        // description length, so the substring end never passes the title's end. coerceAtLeast(0)
        // covers descriptions over 137 characters, where the title shrinks to just "...".
        if (content.length > 140 - description.length) {
            content = java.lang.String.format(
                "%s...",
                content.substring(0, (137 - description.length).coerceAtLeast(0))
            )
        }
        val text = java.lang.String.format("%s%s", content, description)
        val textObject = TextObject()
        textObject.text = text
        // 链接标题
        textObject.title = ""
        // Set from shareUrl for image shares too, and left empty when shareUrl is null.
        textObject.actionUrl = shareBean.shareUrl ?: ""
        // An image share with a non-null image sends the bitmap at once. An image share without
        // one falls into the cover path below, like a webpage share.
        if (isImage && shareBean.image != null) {
            val imageObject = ImageObject()
            imageObject.setImageData(shareBean.image!!)
            sendWeiboMessage(activity, textObject, imageObject)
        } else {
            if (!shareBean.cover.isNullOrEmpty()) {
                if (NetworkUtils2.isNetworkAvailable(activity)) {
                    val coverUrl = ImageSaveUtils.getThumbnailUrl(shareBean.cover, 0)
                    // Glide loads the cover asynchronously, so the message is sent later from one
                    // of these callbacks. A failed load still sends the text without an image.
                    tech.quamerel.judourili.GlideApp.with(activity)
                        .asBitmap()
                        .load(coverUrl)
                        .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                            override fun onLoadCleared(placeholder: Drawable?) {}
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                sendWeiboMessage(activity, textObject, null)
                            }

                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                            ) {
                                val imageObject = ImageObject()
                                imageObject.setImageData(resource)
                                sendWeiboMessage(
                                    activity,
                                    textObject,
                                    imageObject
                                )
                            }
                        })
                }

            } else {
                sendWeiboMessage(activity, textObject, null)
            }
        }
    }

    /**
     * Puts the text and the optional image into one multi-message for the Weibo client. The result
     * returns through onActivityResult to this object's callbacks.
     */
    private fun sendWeiboMessage(
        activity: Activity,
        textObject: TextObject,
        imageObject: ImageObject?
    ) {
        val weiboMessage = WeiboMultiMessage()
        weiboMessage.textObject = textObject
        if (imageObject != null) {
            weiboMessage.imageObject = imageObject
        }
        getOrCreateWeiboApi().shareMessage(activity, weiboMessage, true)
    }
    // endregion

    // channel: 0 微信好友，1 朋友圈，2 QQ，3 QQ空间，4 微博
    fun shareWebpage(
        activity: Activity,
        channel: Int,
        shareBean: ShareBean
    ) {
        // Channels 2 and 3 reach shareToQzone2 with isSession true and false respectively; other
        // values share nothing.
        when (channel) {
            0 ->
                shareWebpageToWx(true, activity, shareBean)
            1 ->
                shareWebpageToWx(false, activity, shareBean)
            2 -> shareToQzone2(true, activity, shareBean)
            3 -> shareToQzone2(false, activity, shareBean)
            4 -> shareToWeibo(activity, shareBean, false)
        }
    }

    // region QQ
    private fun shareToQQ2(
        isSession: Boolean,
        activity: Activity,
        shareBean: ShareBean
    ) {
        val content: String =
            // string length <= 128
            if ((shareBean.title?.length ?: 0) > 128) java.lang.String.format(
                "%s...",
                shareBean.title!!.subSequence(0, 125)
            ) else shareBean.title ?: ""
        // string length <= 512
        val description: String =
            if ((shareBean.desc?.length ?: 0) > 512) java.lang.String.format(
                "%s...",
                shareBean.desc!!.subSequence(0, 509)
            ) else shareBean.desc ?: ""

        if (!isSession) {
            val bundle = Bundle()
            bundle.putInt("req_type", 5)
            bundle.putString("imageLocalUrl", shareBean.imageLocalPath)
            bundle.putInt("cflag", 1)
            getOrCreateTencent().shareToQQ(activity, bundle, qqListener)
        } else {
            val bundle = Bundle()
            bundle.putInt("req_type", 5)
            bundle.putString("title", content)
            bundle.putString("summary", description)
            bundle.putString(
                "appName", StringUtils.getString(
                    R.string.app_name
                )
            )
            bundle.putString("imageLocalUrl", shareBean.imageLocalPath)
            bundle.putInt("cflag", 2)
            getOrCreateTencent().shareToQQ(activity, bundle, qqListener)
        }
    }
    // endregion

    // region 微信分享
    private fun shareImageToWx(
        isSession: Boolean,
        shareBean: ShareBean
    ) {
        // Sends shareBean.image as a WeChat image message. Its title is capped at 256 characters,
        // as 253 plus "...". sendWxRequest picks the chat or timeline scene from isSession.
        if (!getOrCreateWxApi().isWXAppInstalled) {
            ToastUtils.showShort(R.string.wechat_not_install)
            return
        }
        val imageObject = WXImageObject(shareBean.image)
        val title: String =
            // string length <= 256
            if ((shareBean.title?.length ?: 0) > 256) java.lang.String.format(
                "%s...",
                shareBean.title!!.subSequence(0, 253)
            ) else shareBean.title ?: ""
        val mediaMessage = WXMediaMessage(imageObject)
        mediaMessage.title = title
        sendWxRequest(isSession, mediaMessage)
    }

    /**
     * When shareToMiniProgram is exactly true, builds a mini-program object with shareUrl as its
     * webpage URL and the path from miniProgramPath. Otherwise it builds a plain webpage object.
     * The method then sets the title and description, prepares a thumbnail and sends through
     * sendWxMessage.
     */
    private fun shareWebpageToWx(
        isSession: Boolean,
        activity: Activity,
        shareBean: ShareBean
    ) {
        if (!getOrCreateWxApi().isWXAppInstalled) {
            ToastUtils.showShort(R.string.wechat_not_install)
            return
        }

        var mediaObject: WXMediaMessage.IMediaObject
        val isMiniProgram = shareBean.shareToMiniProgram == true
        if (isMiniProgram) {
            mediaObject = WXMiniProgramObject()
            mediaObject.webpageUrl = shareBean.shareUrl ?: ""
            mediaObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            mediaObject.withShareTicket = true
            mediaObject.userName = "YOUR_MINI_PROGRAM_ID"
            mediaObject.path = shareBean.miniProgramPath ?: ""
        } else {
            mediaObject = WXWebpageObject()
            mediaObject.webpageUrl = shareBean.shareUrl ?: ""
        }
        // 朋友圈分享时标题过短则拼接描述
        var title: String =
            if (!isSession) {
                val content: String = shareBean.title ?: ""
                // Example: a timeline share with a 10-character title and a non-empty desc gets
                // "title\ndesc" as its title. Chat shares, and titles of 15 or more characters,
                // use the title alone.
                if (content.length < 15 && !shareBean.desc.isNullOrEmpty())
                    String.format("%s\n%s", shareBean.title ?: "", shareBean.desc)
                else shareBean.title ?: ""
            } else shareBean.title ?: ""
        // The 256 cap (253 plus "...") applies after joining, so a long desc can be cut off inside
        // the title.
        title = if (title.length > 256) java.lang.String.format(
            "%s...",
            title.subSequence(0, 253)
        ) else title

        // Same 512-character cap as the QQ summary: 509 characters plus "...".
        val description = if ((shareBean.desc?.length
                ?: 0) > 512
        ) java.lang.String.format(
            "%s...",
            shareBean.desc!!.subSequence(0, 509)
        ) else shareBean.desc ?: ""

        val mediaMessage = WXMediaMessage(mediaObject)
        // 设置标题
        mediaMessage.title = title
        mediaMessage.description = description
        if (!shareBean.cover.isNullOrEmpty()) {
            // Mini-program and webpage covers are built through different ImageSaveUtils calls
            // for the thumbnail URL.
            val coverUrl: String =
                if (isMiniProgram) ImageSaveUtils.appendThumbSuffix(shareBean.cover)
                else ImageSaveUtils.getThumbnailUrl(shareBean.cover, 4)
            // The thumbnail loads asynchronously. On success the loaded bitmap is compressed; on
            // failure the bundled default drawable is used. Both paths then send the message.
            if (NetworkUtils2.isNetworkAvailable(activity)) {
                tech.quamerel.judourili.GlideApp.with(activity)
                    .asBitmap()
                    .load(coverUrl)
                    .into(object : com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                        override fun onLoadCleared(placeholder: Drawable?) {}
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            mediaMessage.thumbData = ImageUtil.compressToJpeg(
                                BitmapFactory.decodeResource(
                                    activity
                                        .resources, R.drawable.ic_share_default
                                ), true
                            )
                            sendWxMessage(isSession, mediaMessage, isMiniProgram)
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                        ) {
                            mediaMessage.thumbData = ImageUtil.compressToJpeg(resource, false)
                            sendWxMessage(isSession, mediaMessage, isMiniProgram)
                        }
                    })
            }

        } else {
            // With no cover, the default drawable becomes the thumbnail and the message is sent at
            // once.
            mediaMessage.thumbData = ImageUtil.compressToJpeg(
                BitmapFactory.decodeResource(
                    activity.resources,
                    R.drawable.ic_share_default
                ), true
            )
            sendWxMessage(isSession, mediaMessage, isMiniProgram)
        }
    }
    // endregion

    // region QZone
    private fun shareToQzone2(
        isSession: Boolean,
        activity: Activity,
        shareBean: ShareBean
    ) {
        // string length <= 128
        val content: String =
            if ((shareBean.title?.length ?: 0) > 128) java.lang.String.format(
                "%s...",
                shareBean.title!!.subSequence(0, 125)
            ) else shareBean.title ?: ""
        // string length <= 512
        val description: String =
            if ((shareBean.desc?.length ?: 0) > 512) java.lang.String.format(
                "%s...",
                shareBean.desc!!.subSequence(0, 509)
            ) else shareBean.desc ?: ""

        // The session branch shares a QQ link with the cover URL as a single image string. The
        // other branch shares to QZone with an image list, which stays empty when the cover is
        // null or empty.
        if (isSession) {
            val bundle = Bundle()
            bundle.putInt("req_type", 1)
            bundle.putString("title", content)
            bundle.putString("summary", description)
            bundle.putString("targetUrl", shareBean.shareUrl ?: "")
            bundle.putString(
                "imageUrl",
                shareBean.cover ?: ""
            )
            bundle.putString("appName", StringUtils.getString(R.string.app_name)
            )
            getOrCreateTencent().shareToQQ(activity, bundle, qqListener)
        } else {
            val bundle = Bundle()
            bundle.putInt("req_type", 1)
            bundle.putString("title", content)
            bundle.putString("summary", description)
            bundle.putString("targetUrl", shareBean.shareUrl)
            val imageList = ArrayList<String>()
            if (!shareBean.cover.isNullOrEmpty()) {
                imageList.add(shareBean.cover!!)
            }
            bundle.putStringArrayList("imageUrl", imageList)
            getOrCreateTencent().shareToQzone(activity, bundle, qqListener)
        }
    }
    // endregion

    private inner class QqListener : IUiListener {
        /**
         * Receives results of every QQ and QZone share: completion counts as success, while error
         * and cancel both show the failure toast.
         */
        override fun onComplete(o: Any) {
            showShareSuccess()
        }

        override fun onError(uiError: com.tencent.tauth.UiError) {
            showShareFailed()
        }

        override fun onCancel() {
            showShareFailed()
        }

        override fun onWarning(i: Int) {
            // Only warning code -19 shows a toast asking the user to grant QQ read access to the
            // shared file; all other warnings are ignored.
            if (i == -19) {
                ToastUtils.showShort("请授权手Q访问分享的文件的读取权限!")
            }
        }
    }

    /**
     * Besides the toast, every successful QQ, QZone or Weibo share calls TaskUtil.handleTask with
     * 4.
     */
    fun showShareSuccess() {
        ToastUtils.showShort(R.string.share_success)
        TaskUtil.getInstance().handleTask(4)
    }

    /**
     * Creates the Tencent instance on first call from the app id, the application context and the
     * file provider authority, then caches it.
     */
    fun getOrCreateTencent(): Tencent {
        if (tencent == null) {
            tencent = Tencent.createInstance(
                "YOUR_QQ_APP_ID",
                BaseApplication.context,
                "tech.quamerel.judourili.fileprovider"
            )
        }
        return tencent!!
    }

    /**
     * On first call, builds the auth info from the app key, redirect URL and scope list, then
     * creates, registers and caches the client.
     */
    fun getOrCreateWeiboApi(): IWBAPI {
        if (weiboApi == null) {
            val authInfo = AuthInfo(
                BaseApplication.context,
                "YOUR_WEIBO_APP_KEY",
                "https://api.weibo.com/oauth2/default.html",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"
            )
            weiboApi = WBAPIFactory.createWBAPI(BaseApplication.context)
            weiboApi!!.registerApp(BaseApplication.context, authInfo, null)
        }
        return weiboApi!!
    }

    private fun sendWxRequest(
        isSession: Boolean,
        req: WXMediaMessage
    ) {
        // The transaction is "image" followed by the current milliseconds. The scene is chat when
        // isSession is true and timeline otherwise.
        val sendMessageToWX = SendMessageToWX.Req()
        sendMessageToWX.transaction = buildTransaction("image")
        sendMessageToWX.message = req
        sendMessageToWX.scene = if (isSession) SendMessageToWX.Req.WXSceneSession
        else SendMessageToWX.Req.WXSceneTimeline
        getOrCreateWxApi().sendReq(sendMessageToWX)
    }

    private fun buildTransaction(type: String?): String {
        // Prefixes the current time in milliseconds with type, so "webpage" gives "webpage"
        // followed by digits; a null type gives the digits alone.
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    private fun sendWxMessage(
        isSession: Boolean,
        mediaMessage: WXMediaMessage,
        isMiniProgram: Boolean
    ) {
        val type = if (isMiniProgram) "miniProgram" else "webpage"
        // Mini-program messages always go to the chat scene whatever isSession is; webpage
        // messages follow isSession.
        val scene =
            if (isMiniProgram) SendMessageToWX.Req.WXSceneSession
            else if (isSession) SendMessageToWX.Req.WXSceneSession
            else SendMessageToWX.Req.WXSceneTimeline

        val request = SendMessageToWX.Req()
        request.transaction = buildTransaction(type)
        request.message = mediaMessage
        request.scene = scene
        getOrCreateWxApi().sendReq(request)
    }

    /**
     * Asks WeChat to sign in; WXEntryActivity posts its answer as WX_AUTH_MSG with this [state].
     */
    fun sendWxAuth(state: String) {
        if (!getOrCreateWxApi().isWXAppInstalled) {
            ToastUtils.showShort(R.string.wechat_not_install)
            return
        }
        // Requests the user-info scope and passes state through unchanged.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = state
        getOrCreateWxApi().sendReq(req)
    }

    companion object {
        /**
         * 单例模式
         */
        private val instance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ShareUtil() }
        fun getInstance(): ShareUtil {
            return instance.value
        }
    }

    /**
     * These Weibo callbacks route through getInstance, which is this same object whenever it was
     * obtained from getInstance.
     */
    override fun onComplete() {
        ShareUtil.getInstance().showShareSuccess()
    }

    override fun onError(uiError: UiError?) {
        ShareUtil.getInstance().showShareFailed()
    }

    override fun onCancel() {
        ShareUtil.getInstance().showShareFailed()
    }
}
