package functions

/**
 * RxJava's Function under the name the app's transformers use.
 */
interface MapFunction<T, R> : io.reactivex.functions.Function<T, R>
