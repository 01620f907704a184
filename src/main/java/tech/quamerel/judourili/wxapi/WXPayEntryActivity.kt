/*
 * Activity that receives WeChat Pay results, handing each intent to the shared IWXAPI in the same
 * way as WXEntryActivity. For a pay response it posts WX_PAY_MSG with "result" set to "success"
 * only when errCode is 0, and to "fail" otherwise. A null or non-pay response posts nothing, and
 * the activity finishes after every response.
 */
package tech.quamerel.judourili.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import tech.quamerel.judourili.event.MessageEvent
import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.R
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.util.ShareUtil

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weixin)
        ShareUtil.getInstance().getOrCreateWxApi().handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        ShareUtil.getInstance().getOrCreateWxApi().handleIntent(intent, this)
    }

    /**
     * Requests are ignored, and unlike onResp this callback does not finish the activity.
     */
    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val data = HashMap<String, String>()
            data["result"] = if (resp.errCode == 0) "success" else "fail"
            EventBus.getDefault().post(MessageEvent(MessageType.WX_PAY_MSG, data))
        }
        finish()
    }

}
