/*
 * Each payment step sends one messageApi request of the shared RequestUtil, runs it through
 * JsonCacheHelper's cache transformer and delivers the reply through an ApiObserver. The steps do
 * not chain themselves: the caller takes the order number from createOrder's reply, passes it to
 * getPayInfo and later to checkPayResult, with the same pay type both times.
 */
package tech.quamerel.judourili.viewmodel

import javax.inject.Inject
import tech.quamerel.judourili.model.OrderBean
import tech.quamerel.judourili.model.PayInfoBean
import tech.quamerel.judourili.model.UserBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * Paying for a product or font: create the order, fetch the pay info for the chosen channel
 * ("alipay" or "wxpay"), then ask the server for the result once the payment SDK returns.
 */
class PayViewModel @Inject constructor() : BaseViewModel() {

    /**
     * utmMedium may be null; type and id go into the request unchanged.
     */
    fun createOrder(type: String, id: Long, utmMedium: String?, callback: ApiCallback<OrderBean>) {
        RequestUtil.getInstance().messageApi.createOrder(type, id, utmMedium)
            .compose(JsonCacheHelper.cacheTransformer<OrderBean>())
            .subscribe(ApiObserver(callback))
    }

    fun getPayInfo(orderNumber: String, payType: String, callback: ApiCallback<PayInfoBean>) {
        RequestUtil.getInstance().messageApi.createPayment(orderNumber, payType)
            .compose(JsonCacheHelper.cacheTransformer<PayInfoBean>())
            .subscribe(ApiObserver(callback))
    }

    /**
     * Replies with the paying user as the server now sees it.
     */
    fun checkPayResult(orderNumber: String, payType: String, callback: ApiCallback<UserBean?>) {
        // The transformer is typed UserBean while the callback takes UserBean?, so callers must
        // handle a null user.
        RequestUtil.getInstance().messageApi.checkPayment(orderNumber, payType)
            .compose(JsonCacheHelper.cacheTransformer<UserBean>())
            .subscribe(ApiObserver(callback))
    }
}
