/*
 * Loads membership products and member comments from the cover API and passes them to callbacks
 * through ApiObserver. loadMembership sends its request through the cache transformer with a fixed
 * key and the injected LocalRepository. On refresh it first replays what is stored under that key.
 */
package tech.quamerel.judourili.viewmodel

import com.google.gson.reflect.TypeToken
import app.repository.LocalRepository
import io.reactivex.Observable
import javax.inject.Inject
import tech.quamerel.judourili.model.MemberCommentBean
import tech.quamerel.judourili.model.ProductBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class ProductViewModel @Inject constructor(mAppDBHelper: LocalRepository) : BaseViewModel() {
    /**
     * Subclassed so the full generic type Response<ProductBean> is kept at runtime for Gson when
     * cached JSON is read back.
     */
    private class ProductTypeToken : TypeToken<Response<ProductBean>>()

    private val dbHelper: LocalRepository = mAppDBHelper

    fun fetchMemberComments(callback: ApiCallback<List<MemberCommentBean>>) {
        RequestUtil.getInstance().coverApi.listMemberComments()
                .compose(JsonCacheHelper.cacheTransformer())
                .subscribe(ApiObserver(callback))
    }

    fun loadMembership(refresh: Boolean, callback: ApiCallback<Response<ProductBean>>) {
        val key = "member_product"
        val request = RequestUtil.getInstance().coverApi.listProducts("membership")
                .compose(JsonCacheHelper.cacheTransformer(true, key, dbHelper))
        // Without refresh only the network result is delivered; with it, concat subscribes to the
        // network request only after the cached stream completes.
        if (refresh) {
            // emit the cached products first, then the fresh ones from the network
            Observable.concat(JsonCacheHelper.cacheObservable(key, dbHelper, ProductTypeToken()), request)
                    .subscribe(ApiObserver(callback))
        } else {
            request.subscribe(ApiObserver(callback))
        }
    }
}
