/*
 * Handles the reply to a send-code request: on success it shows the server's message as a short
 * toast when that message is non-empty, and on failure it does nothing.
 */
package tech.quamerel.judourili.ui.auth

import com.blankj.utilcode.util.ToastUtils
import tech.quamerel.judourili.model.BlankBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException

/**
 *  Description:   请求发送验证码 回调
 */
class SendCodeCallback : ApiCallback<BlankBean> {
    override fun onSuccess(result: BlankBean) {
        if (!result.message.isNullOrEmpty()) {
            ToastUtils.showShort(result.message!!)
        }
    }

    override fun onFailure(e: ApiException) {

    }

}
