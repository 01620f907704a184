/*
 * Fetches ad lists from the network into a local repository and reads them back per position code.
 * requestAds downloads ads, runs them through a JSON cache transformer, replaces the stored rows
 * for the requested positions on an io thread, and reports the outcome through EventBus via
 * AdRequestListener. loadAds reads unexpired rows on an io thread, filters them by content type
 * and hands them to AdObserver on the main thread. AdObserver keeps the latest result for
 * positions 10003 and 10005 in two lists that the getters expose.
 */
package tech.quamerel.judourili.viewmodel

import tech.quamerel.judourili.event.MessageEvent
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import app.repository.LocalRepository
import tech.quamerel.judourili.event.MessageType
import tech.quamerel.judourili.global.GlobalData
import tech.quamerel.judourili.model.ADBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiException
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

class ADViewModel @Inject constructor(private val dbHelper: LocalRepository) : BaseViewModel() {
    interface AdCallback {
        fun onResult(success: Boolean, ads: List<ADBean>?)
    }

    private val primaryAds = ArrayList<ADBean>()
    private val secondaryAds: ArrayList<ADBean> = ArrayList<ADBean>()

    // Keeps only the content types the given ad position can show; unknown positions get nothing
    private fun filterByContentType(list: List<ADBean>, contentType: Int): List<ADBean> {
        when(contentType) {
            10000,
            10002,
            10006 -> {
                val result: MutableList<ADBean> = ArrayList()
                list.forEach {
                    if (it.contentType == 0 || it.contentType == 1 || it.contentType == 2) {
                        result.add(it)
                    }
                }
                return result
            }
            10003,
            10005 -> {
                val result: MutableList<ADBean> = ArrayList()
                list.forEach {
                    if (it.contentType == 0 || it.contentType == 1) {
                        result.add(it)
                    }
                }
                return result
            }
        }
        return emptyList()
    }

    /**
     * An empty response returns early without touching the repository, so previously stored ads
     * for those positions stay in place.
     */
    private fun cacheAndFilter(posCodes: List<Int>, ads: MutableList<ADBean>): MutableList<ADBean> {
        if (ads.isEmpty()) {
            return ads
        }
        // Old rows for every requested position are deleted before the new ones are saved, so a
        // position's stored ads are replaced rather than merged.
        posCodes.forEach {
            dbHelper.deleteAd(it)
        }
        for (element in ads) {
            dbHelper.saveAd(element)
        }
        dbHelper.clearAds()
        return ads
    }

    /**
     * The callback runs on the main thread; if getAds throws, the exception is only printed and
     * the stream completes with no onNext, so the callback is not called.
     */
    fun loadAds(adType: Int, callback: AdCallback) {
        Observable.create<List<ADBean>> { emitter ->
            try {
                // The current time is passed in whole seconds.
                val ads = dbHelper.getAds(System.currentTimeMillis() / 1000, adType)
                if (ads.isNullOrEmpty()) {
                    emitter.onNext(emptyList())
                } else {
                    emitter.onNext(filterByContentType(ads, adType))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            emitter.onComplete()
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(AdObserver(callback, adType))
    }

    /**
     * Both outcomes post the same comma-joined position string under "posCodes" so subscribers can
     * tell which request finished; the returned ads themselves are not forwarded.
     */
    class AdRequestListener(private val posCodes: String): ApiCallback<MutableList<ADBean>> {
        override fun onSuccess(any: MutableList<ADBean>) {
            val map: MutableMap<String, String?> = HashMap()
            map["posCodes"] = posCodes
            EventBus.getDefault().post(MessageEvent(MessageType.AD_REQUEST_SUCCESS_MSG, map))
        }

        override fun onFailure(e: ApiException) {
            val map: MutableMap<String, String?> = HashMap()
            map["posCodes"] = posCodes
            EventBus.getDefault().post(MessageEvent(MessageType.AD_REQUEST_FAILED_MSG, map))
        }

    }

    fun requestAds(posCodes: List<Int>) {
        // For example [10003, 10005] becomes "10003,10005".
        val posCodeStr = posCodes.joinToString(",")
        val listener = AdRequestListener(posCodeStr)
        RequestUtil.lazyInstance.wechatApi.fetchAds(posCodeStr, GlobalData.getInstanceLazy().screenWidth, GlobalData.getInstanceLazy().screenHeight)
            .compose(JsonCacheHelper.Cache.cacheTransformer<MutableList<ADBean>>())
            .observeOn(Schedulers.io())
            .map { ads->cacheAndFilter(posCodes, ads) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(ApiObserver(listener))
    }

    /**
     * Declared inner so onNext can write the enclosing view model's two lists.
     */
    inner class AdObserver(private val callback: AdCallback, private val adType: Int): Observer<List<ADBean>> {

        override fun onSubscribe(d: Disposable) {

        }

        override fun onNext(t: List<ADBean>) {
            // Each stored list is cleared even for an empty result so stale ads are dropped; other
            // positions are only passed to the callback.
            when(adType) {
                10003 -> {
                    primaryAds.clear()
                    if (t.isNotEmpty()) {
                        primaryAds.addAll(t)
                    }
                }
                10005 -> {
                    secondaryAds.clear()
                    if (t.isNotEmpty()) {
                        secondaryAds.addAll(t)
                    }
                }
            }
            callback.onResult(true, t)
        }

        override fun onError(e: Throwable) {
            callback.onResult(false, null)
        }

        override fun onComplete() {

        }

    }

    /**
     * Returns the live list, so its contents change on the next load for position 10005.
     */
    fun getSecondaryAdsList(): ArrayList<ADBean> {
        return secondaryAds
    }

    fun getPrimaryAdsList(): ArrayList<ADBean> {
        return primaryAds
    }
}
