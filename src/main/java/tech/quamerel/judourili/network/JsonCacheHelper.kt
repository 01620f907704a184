/*
 * Bridges Rx streams and a local JSON cache. One factory builds an Observable that reads a stored
 * entry by key and turns it back into an object with the shared Gson instance. The other builds a
 * transformer that writes each upstream value back as JSON under a key. Both do their work on the
 * io scheduler and deliver on the Android main thread. Reads and writes meet only through the
 * repository and key given to each, so a value is read back only if it was written under the same
 * key.
 */
package tech.quamerel.judourili.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import functions.MapFunction
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import app.repository.LocalRepository
import tech.quamerel.judourili.model.CacheBean
import java.io.IOException

/**
 * Reads and writes observable results as JSON cache entries
 */
class JsonCacheHelper {
    companion object Cache {
        /**
         * Shared by reads and writes, so an entry is parsed with the same Gson setup it was
         * written with.
         */
        private val gson = Gson()

        fun <T> cacheObservable(key: String?, repository: LocalRepository?, token: TypeToken<T>): Observable<T> {
            // The observable emits at most one value and then completes. A missing entry, empty
            // data, a null parse result or any exception all give an empty stream instead of an
            // error.
            return Observable.create(ReadCacheOnSubscribe(repository, key, token))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        /**
         * With the default arguments nothing is stored: useCache false disables writing on its
         * own, and a null repository or null key has the same effect.
         */
        fun <T> cacheTransformer(useCache: Boolean = false, key: String? = null, repository: LocalRepository? = null): ObservableTransformer<T, T> {
            return CacheTransformer(useCache, repository, key)
        }


        private class ReadCacheOnSubscribe<T>(
                private var repository: LocalRepository?,
                private var key: String?,
                private val token: TypeToken<T>) : ObservableOnSubscribe<T> {

            override fun subscribe(emitter: ObservableEmitter<T>) {
                try {
                    val bean = repository?.getCacheBean(key)
                    // Also true when repository or bean is null, since the safe calls make data
                    // null, so bean!! below is only reached with a non-null bean.
                    if (!bean?.data.isNullOrEmpty()) {
                        val obj: T? = gson.fromJson(bean!!.data, token.type)
                        if (obj != null) {
                            emitter.onNext(obj)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Placed outside the try so subscribers see completion even after a read or parse
                // failure.
                emitter.onComplete()
            }
        }

        private class CacheTransformer<T>(private var useCache: Boolean,
                                          private var repository: LocalRepository?,
                                          private var key: String?)
            : ObservableTransformer<T, T> {

            override fun apply(upstream: Observable<T>): ObservableSource<T> {
                // onErrorResumeNext comes before map, so a failed upstream is turned into the
                // converted error and bypasses the map; only successful values reach the cache
                // write.
                return upstream.subscribeOn(Schedulers.io())
                        .onErrorResumeNext(ErrorResumeFunction<T>())
                        .map(object : MapFunction<T, T> {
                            override fun apply(dataValue: T): T {
                                // Each value passes through unchanged, and the three guards only
                                // decide whether a copy is saved. For example, with useCache true,
                                // a repository and key "home", every emission is saved again under
                                // "home".
                                if (!useCache) return dataValue
                                if (repository == null) return dataValue
                                if (key.isNullOrEmpty()) return dataValue
                                val cacheBean = CacheBean()
                                cacheBean.key = key!!
                                cacheBean.data = gson.toJson(dataValue) ?: ""
                                repository?.saveCache(cacheBean)
                                return dataValue
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
            }

            private class ErrorResumeFunction<T>
                : MapFunction<Throwable, Observable<T>> {

                @Throws(IOException::class)
                override fun apply(throwable: Throwable): Observable<T> {
                    // Downstream error handlers receive the result of
                    // ErrorConverter.toApiException instead of the raw throwable.
                    return Observable.error(ErrorConverter.toApiException(throwable))
                }
            }
        }
    }
}
