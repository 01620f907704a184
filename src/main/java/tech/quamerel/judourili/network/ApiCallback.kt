/*
 * Callback pair through which a request hands back either its value or an ApiException.
 */
package tech.quamerel.judourili.network

interface ApiCallback<in T> {
    fun onSuccess(t: T)
    fun onFailure(e: ApiException)
}
