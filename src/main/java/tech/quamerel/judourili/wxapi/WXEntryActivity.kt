/*
 * Activity that the WeChat OpenSDK opens to deliver its callbacks. Each incoming intent goes to
 * the shared IWXAPI from ShareUtil, which calls back onReq or onResp with this activity as
 * handler. Both callbacks finish the activity, so it lives for one callback only. A request to
 * show a message relaunches the app with the message's extra data. An auth response becomes a
 * WX_AUTH_MSG EventBus event carrying code and state. A share response triggers ShareUtil's
 * success or failure feedback.
 */
package tech.quamerel.judourili.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ToastUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.util.ShareUtil

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weixin)
        ShareUtil.getInstance().getOrCreateWxApi().handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Updating the stored intent keeps getIntent consistent with the intent now being handled
        // when the activity is reused.
        setIntent(intent)
        ShareUtil.getInstance().getOrCreateWxApi().handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        if (req == null) {
            finish()
            return
        }
        when (req) {
            is ShowMessageFromWX.Req -> {
                // Launch the app and hand over the extra data of the message opened in WeChat
                val launchIntent = packageManager?.getLaunchIntentForPackage("tech.quamerel.judourili")
                launchIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                launchIntent?.putExtra("action", req.message.messageExt)
                startActivity(launchIntent)
            }
        }
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp == null) {
            finish()
            return
        }
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // code stays empty for denial, cancel and any other error, so subscribers can tell
                // those cases from a successful authorization.
                var code = ""
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        ToastUtils.showShort(R.string.auth_refuse)
                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> {
                        ToastUtils.showShort(R.string.auth_cancel)
                    }
                    BaseResp.ErrCode.ERR_OK -> {
                        // An OK result with a null code becomes an empty string and shows the
                        // failure toast, but the event is still posted.
                        code = (resp as SendAuth.Resp).code ?: ""
                        if (code.isEmpty()) {
                            ToastUtils.showShort(R.string.auth_fail)
                        }
                    }
                    else -> {
                        ToastUtils.showShort(R.string.auth_fail)
                    }
                }
                val data = HashMap<String, Any>()
                data["code"] = code
                // state is read whatever errCode was, and the cast takes every SENDAUTH response
                // to be a SendAuth.Resp.
                data["state"] = (resp as SendAuth.Resp).state ?: ""
                EventBus.getDefault().post(MessageEvent(MessageType.WX_AUTH_MSG, data))
            }
            ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX -> {
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    ShareUtil.getInstance().showShareSuccess()
                } else {
                    ShareUtil.getInstance().showShareFailed()
                }
            }
        }
        // Responses of any other type are ignored, and the activity still finishes.
        finish()
    }

}
