/*
 * Reports the result of a favourite toggle for one sentence by posting a SENTENCE_HANDLE_MSG event
 * that carries the bean's getFavouriteHandleMsg result, built with true on success and false on
 * failure. Listeners such as RecommendDetailActivity.onHandleMessage use that message to update
 * the row.
 */
package tech.quamerel.judourili.ui.recommend

import org.greenrobot.eventbus.EventBus
import tech.quamerel.judourili.event.MessageEvent
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.FavouriteBean
import tech.quamerel.judourili.model.SentenceBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException

internal class FavouriteCallback(private val bean: SentenceBean) :
    ApiCallback<FavouriteBean> {

    override fun onSuccess(response: FavouriteBean) {
        // Only success flags the mine data for refresh, since a failure leaves nothing changed.
        GlobalData.instance.needRefreshMine = true
        val resultMsg = bean.getFavouriteHandleMsg(true)
        EventBus.getDefault()
            .post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, resultMsg))
    }

    override fun onFailure(apiException: ApiException) {
        val resultMsg = bean.getFavouriteHandleMsg(false)
        EventBus.getDefault()
            .post(MessageEvent(MessageType.SENTENCE_HANDLE_MSG, resultMsg))
    }
}
