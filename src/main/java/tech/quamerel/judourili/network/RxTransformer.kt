/*
 * Gives every API Observable, through compose, the same threading and error mapping.
 */
package tech.quamerel.judourili.network

import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

object RxTransformer {

    /**
     * Subscribes on the io scheduler and delivers on the main thread. HTTP errors become
     * ApiExceptions through ErrorConverter, so ApiObserver sees the server's code and message;
     * other errors pass through unconverted.
     */
    fun <T> applySchedulers(): ObservableTransformer<T, T> {
        // onErrorResumeNext sits before observeOn, so converted errors also reach the subscriber
        // on the main thread; subscribeOn applies wherever it is placed.
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .onErrorResumeNext { e: Throwable -> Observable.error<T>(if (e is HttpException) ErrorConverter.toApiException(e) else e) }
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
