/*
 * Connects a local repository and a paged remote list to UI callbacks. Each repository method
 * wraps one blocking call in Observable.create, runs it on the RxJava io scheduler and delivers
 * the result on the Android main thread. Delivery goes through a small Observer class that
 * forwards onNext to ResultCallback.onSuccess and onError to onFailure. loadWidgetCates instead
 * drives a remote request keyed by the page field, updates page and hasMore as responses or errors
 * arrive, and reports through ApiObserver. page and hasMore are the only shared state, and
 * isHasMore returns whatever the last response stored.
 */
package tech.quamerel.judourili.viewmodel

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import javax.inject.Inject
import app.repository.LocalRepository
import tech.quamerel.judourili.model.Response
import tech.quamerel.judourili.model.WidgetBean
import tech.quamerel.judourili.model.WidgetCateBean
import tech.quamerel.judourili.model.WidgetDataBean
import tech.quamerel.judourili.network.ApiCallback
import tech.quamerel.judourili.network.ApiObserver
import tech.quamerel.judourili.network.JsonCacheHelper
import tech.quamerel.judourili.network.RequestUtil

/**
 * Receives its LocalRepository through the injected constructor; every repository call below goes
 * through mAppDBHelper on the io scheduler.
 */
class WidgetViewModel @Inject
constructor(private val mAppDBHelper: LocalRepository) : BaseViewModel() {

    // Page number of the last requested page: starts at 1, is reset or advanced by loadWidgetCates
    // before each request, and is stepped back when that request fails.
    private var page = 1
    // Starts true and is overwritten by each response loadWidgetCates receives; that write happens
    // on an io thread.
    private var hasMore = true

    // Mutates the response in place by calling handleData on every element and returns the same
    // object, so the caller receives the prepared data. A null or empty data list is returned
    // untouched.
    private fun prepareCates(response: Response<WidgetCateBean>): Response<WidgetCateBean> {
        if (response.data.isNullOrEmpty()) return response
        val size = response.data!!.size
        for (i in 0 until size) {
            response.data!![i].handleData()
        }
        return response
    }

    // Declared with in T, so a ResultCallback<Any> is accepted where a ResultCallback<Boolean> or
    // a list callback is expected. Each call below ends in either one onSuccess or one onFailure.
    interface ResultCallback<in T> {
        fun onSuccess(data: T)
        fun onFailure(error: Throwable)
    }

    // Emits true once the repository call returns. If deleteWidgetDataById throws,
    // Observable.create passes the exception to onError, and the callback gets onFailure instead.
    fun deleteCate(id: Int?, callback: ResultCallback<Boolean>) {
        val observer = CateDeleteObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<Boolean> {
            mAppDBHelper.deleteWidgetDataById(id)
            it.onNext(true)
            it.onComplete() }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(observer)
    }

    // Same shape as deleteCate but calls deleteWidgetTemplateById; the true it reports only means
    // the call returned without throwing.
    fun removeCate(id: Int?, callback: ResultCallback<Boolean>) {
        val observer = CateRemoveObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<Boolean> {
            mAppDBHelper.deleteWidgetTemplateById(id)
            it.onNext(true)
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // A null from the repository becomes an empty list, so onSuccess never receives null; RxJava 2
    // does not accept null items.
    fun getAllWidgetData(callback: ResultCallback<List<WidgetDataBean>>) {
        val observer = DataListObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetDataBean>> {
            val dBbean = mAppDBHelper.getAllWidgetData()
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(dBbean)
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Same null-to-empty handling as getAllWidgetData, for WidgetBean rows.
    fun getAllWidgets(callback: ResultCallback<List<WidgetBean>>) {
        val observer = WidgetListObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetBean>> {
            val dBbean = mAppDBHelper.getAllWidgets()
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(dBbean)
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Reflects the last response seen by loadWidgetCates, or true if none has arrived yet.
    fun isHasMore(): Boolean {
        return hasMore
    }

    // Wraps the single record from getWidgetData in a one-element list, or sends an empty list
    // when it is null, so callers always see size 0 or 1.
    fun getWidgetDataById(id: Int?, callback: ResultCallback<List<WidgetDataBean>>) {
        val observer = DataByIdObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetDataBean>> {
            val dBbean = mAppDBHelper.getWidgetData(id)
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(listOf(dBbean))
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Unlike getWidgetDataById, passes the repository's list through as is, so it may hold any
    // number of rows.
    fun getWidgetDataListById(id: Int?, callback: ResultCallback<List<WidgetDataBean>>) {
        val observer = DataListByIdObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetDataBean>> {
            val dBbean = mAppDBHelper.getWidgetDataList(id)
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(dBbean)
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Passes name straight to getWidgetsByType; any filtering is whatever that repository method
    // does with the value.
    fun getWidgetsByName(name: String?, callback: ResultCallback<List<WidgetBean>>) {
        val observer = WidgetNameObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetBean>> {
            val dBbean = mAppDBHelper.getWidgetsByType(name)
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(dBbean)
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Writes the widget through updateWidget and reports true once that call returns.
    fun insertWidget(widget: WidgetBean?, callback: ResultCallback<Boolean>) {
        val observer = WidgetInsertObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<Boolean> {
            mAppDBHelper.updateWidget(widget)
            it.onNext(true)
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Stores the data through insertWidgetData; failures reach the callback as onFailure.
    fun saveWidgetData(data: WidgetDataBean?, callback: ResultCallback<Boolean>) {
        val observer = DataSaveObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<Boolean> {
            mAppDBHelper.insertWidgetData(data)
            it.onNext(true)
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Writes through updateWidgetData and reports via DataInsertObserver, which behaves like the
    // other Boolean observers.
    fun updateWidgetData(data: WidgetDataBean?, callback: ResultCallback<Boolean>) {
        val observer = DataInsertObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<Boolean> {
            mAppDBHelper.updateWidgetData(data)
            it.onNext(true)
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Calls saveWidget and wraps its return value in a one-element list, or sends an empty list
    // when that value is null.
    fun findWidget(widget: WidgetBean?, callback: ResultCallback<List<WidgetBean>>) {
        val observer = WidgetBeanObserver(callback)
        Observable.create(io.reactivex.ObservableOnSubscribe<List<WidgetBean>> {
            val dBbean = mAppDBHelper.saveWidget(widget)
            if (dBbean == null) {
                it.onNext(emptyList())
            } else {
                it.onNext(listOf(dBbean))
            }
            it.onComplete() }).
                subscribeOn(io.reactivex.schedulers.Schedulers.io()).
                observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).
                subscribe(observer)
    }

    // Moves page before sending the request. For example, after pages 1 to 3 have loaded, a call
    // with refresh false asks for page 4; a call with refresh true asks for page 1 again.
    fun loadWidgetCates(refresh: Boolean, callback: ApiCallback<Response<WidgetCateBean>>) {
        if (refresh) {
            page = 1
        } else {
            page++
        }
        // After the cache transformer, the chain switches to io, so doOnNext, doOnError and map
        // run there; only the final ApiObserver callback runs on the main thread.
        RequestUtil.lazyInstance.wxPayApi
                .recommends(page)
                .compose(JsonCacheHelper.Cache.cacheTransformer())
        .observeOn(io.reactivex.schedulers.Schedulers.io())
          .doOnNext(object : Consumer<Response<WidgetCateBean>> {

              // A null response or a null hasMore() result counts as no more pages.
              override fun accept(response: Response<WidgetCateBean>?) {
                  setHasMore(response?.hasMore()?: false)
              }
          }).doOnError(object : Consumer<Throwable>{
            // Undoes the advance made before the request: a failed load of page 4 puts page back
            // to 3, so the next non-refresh call retries page 4.
            override fun accept(throwable: Throwable) {
                // step back to the page that last loaded
                page--
                if (page < 1) {
                    // A failed refresh takes page from 1 to 0, and this clamp restores it to 1.
                    page = 1
                }
            }
        }).map(object : Function<Response<WidgetCateBean>, Response<WidgetCateBean>> {
            // Runs after doOnError, so an exception thrown by prepareCates skips the page rollback
            // and goes straight to ApiObserver.
            override fun apply(response: Response<WidgetCateBean>): Response<WidgetCateBean> {
                return prepareCates(response)
            }
        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        .subscribe(ApiObserver(callback))
    }

    // Public and also called from doOnNext, so a value set here is replaced by the next response.
    fun setHasMore(hasMore: Boolean) {
      this.hasMore = hasMore
    }

    // Forwards the single emitted Boolean to the callback; the Boolean observer classes here
    // differ only in name.
    class CateRemoveObserver(private val callback: ResultCallback<Boolean>) : io.reactivex.Observer<Boolean> {

        /**
         * Keeps no reference to the Disposable, so nothing in this class cancels the work once it
         * has started.
         */
        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(data: Boolean) {
            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        /**
         * Each source emits exactly one item before completing, and onSuccess has already handled
         * it.
         */
        override fun onComplete() {}
    }

    // Used by saveWidgetData; it forwards in the same way as CateRemoveObserver.
    class DataSaveObserver(private val callback: ResultCallback<Boolean>) : io.reactivex.Observer<Boolean> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(data: Boolean) {
            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}
    }

    // Used by insertWidget.
    class WidgetInsertObserver(private val callback: ResultCallback<Boolean>) : io.reactivex.Observer<Boolean> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(data: Boolean) {
            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}
    }

    // Used by deleteCate.
    class CateDeleteObserver(private val callback: ResultCallback<Boolean>) : io.reactivex.Observer<Boolean> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(data: Boolean) {
            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}
    }

    // Forwards the list from getAllWidgetData, which is never null because the source replaces
    // null with an empty list.
    class DataListObserver(private val callback: ResultCallback<List<WidgetDataBean>>) : io.reactivex.Observer<List<WidgetDataBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetDataBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }

    // Used by getAllWidgets.
    class WidgetListObserver(private val callback: ResultCallback<List<WidgetBean>>) : io.reactivex.Observer<List<WidgetBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }


    // Receives the zero- or one-element list built by getWidgetDataById.
    class DataByIdObserver(private val callback: ResultCallback<List<WidgetDataBean>>) :
        io.reactivex.Observer<List<WidgetDataBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetDataBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }


    // Receives the repository list from getWidgetDataListById unchanged.
    class DataListByIdObserver(private val callback: ResultCallback<List<WidgetDataBean>>) : io.reactivex.Observer<List<WidgetDataBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetDataBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }

    // Used by getWidgetsByName.
    class WidgetNameObserver(private val callback: ResultCallback<List<WidgetBean>>) : io.reactivex.Observer<List<WidgetBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }

    // Receives the zero- or one-element list built by findWidget.
    class WidgetBeanObserver(private val callback: ResultCallback<List<WidgetBean>>) : io.reactivex.Observer<List<WidgetBean>> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(t: List<WidgetBean>) {
            callback.onSuccess(t)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}

    }

    // Used by updateWidgetData.
    class DataInsertObserver(private val callback: ResultCallback<Boolean>) : io.reactivex.Observer<Boolean> {

        override fun onSubscribe(d: io.reactivex.disposables.Disposable) {}

        override fun onNext(data: Boolean) {
            callback.onSuccess(data)
        }

        override fun onError(error: Throwable) {
            callback.onFailure(error)
        }

        override fun onComplete() {}
    }
}
