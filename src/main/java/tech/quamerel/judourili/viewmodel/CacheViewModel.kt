/*
 * Clears the Glide and app caches on the io scheduler and reports the result to the caller's
 * observer on the main thread as a single Boolean.
 */
package tech.quamerel.judourili.viewmodel

import javax.inject.Inject

import android.content.Context
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import tech.quamerel.judourili.util.CacheUtil

class CacheViewModel @Inject constructor() : BaseViewModel() {
    fun clearCache(observer: Observer<Boolean>, context: Context) {
        Observable.create(CacheClearSubscribe(context))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }

    private class CacheClearSubscribe(private val context: Context) : ObservableOnSubscribe<Boolean> {
        /**
         * The Glide cache is cleared first, so if it throws, the app cache is left alone and false
         * is emitted; an Exception never reaches onError.
         */
        override fun subscribe(emitter: ObservableEmitter<Boolean>) {
            try {
                CacheUtil.clearGlideCache()
                CacheUtil.clearAppCache(context)
                emitter.onNext(true)
            } catch (e: Exception) {
                e.printStackTrace()
                emitter.onNext(false)
            }
            // Runs after either outcome, so a caught failure still ends with one value and
            // onComplete.
            emitter.onComplete()
        }
    }
}
