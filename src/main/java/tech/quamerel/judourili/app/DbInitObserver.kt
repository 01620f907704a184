/*
 * Receives the cache-clear result from BaseApplication; onNext casts each value to Boolean for
 * onValue, and every callback does nothing.
 */
package tech.quamerel.judourili.app

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

class DbInitObserver : Observer<Any> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(value: Any) {
        onValue(value as Boolean)
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }

    fun onValue(value: Boolean) {
    }
}
