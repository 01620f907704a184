/*
 * Loads the colour list used for sharing. The copy cached under "share_colors" in the local
 * repository is emitted first, and then the network request, which runs through the cache
 * transformer with the same key. Both results pass through cacheColors on an io thread, which
 * prepares each colour with handleData and copies the latest list into colorList. The callback
 * then runs on the main thread.
 */
package tech.quamerel.judourili.viewmodel

import app.repository.LocalRepository
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import tech.quamerel.judourili.model.ColorBean
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class ShareViewModel @Inject constructor(private val mAppDBHelper: LocalRepository) : BaseViewModel() {

    /**
     * Holds the colours from the most recent non-empty response; it is created on first use and
     * refilled in place after that.
     */
    private var colorList: ArrayList<ColorBean?>? = null

    fun loadColors(callback: ApiCallback<Response<ColorBean>>) {
        val networkObservable = RequestUtil.lazyInstance.versionApi.listPureColors()
                .compose(JsonCacheHelper.cacheTransformer(true, "share_colors", mAppDBHelper))
                .observeOn(Schedulers.io())
                .map { t: Response<ColorBean> -> cacheColors(t) }
                .observeOn(AndroidSchedulers.mainThread())
        // Emits the cached colors first, then the network result.
        Observable.concat(
                JsonCacheHelper.cacheObservable("share_colors", mAppDBHelper, ColorTypeToken())
                        .observeOn(Schedulers.io())
                        .map { t: Response<ColorBean> -> cacheColors(t) }
                        .observeOn(AndroidSchedulers.mainThread()), networkObservable).subscribe(ApiObserver(callback))
    }

    private fun cacheColors(response: Response<ColorBean>): Response<ColorBean> {
        // A null or empty list returns early and leaves colorList holding the previous colours.
        if (response?.data.isNullOrEmpty()) {
            return response
        }
        response!!.data!!.forEach { concrete ->
            concrete!!.handleData()
        }
        // Clearing the list rather than replacing it keeps one list instance across both the
        // cached and the network results.
        if (colorList == null) {
            colorList = ArrayList()
        } else {
            colorList!!.clear()
        }
        colorList!!.addAll(response.data!!)
        return response
    }

}
