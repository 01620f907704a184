/*
 * Reads the active network from ConnectivityManager and answers connectivity questions. A null
 * context, a missing service or no active network all give false.
 */
package tech.quamerel.judourili.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Network state checks. The image and content loaders ask whether any network is connected; the
 * Wi-Fi checks ask for a Wi-Fi connection in particular.
 */
object NetworkUtils2 {

    private fun activeNetwork(context: Context?) =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    fun isNetworkAvailable(context: Context?): Boolean = activeNetwork(context)?.isConnected == true

    /**
     * Needs both a live connection and the Wi-Fi type, so a Wi-Fi network that is still connecting
     * gives false.
     */
    fun isWifi(context: Context?): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true

    /**
     * These six are aliases with no behaviour of their own; each answers exactly as the function
     * it calls.
     */
    fun isWifiConnected(context: Context?) = isWifi(context)
    fun isConnected(context: Context?) = isNetworkAvailable(context)
    fun isAvailable(context: Context?) = isNetworkAvailable(context)
    fun isNetworkConnected(context: Context?) = isNetworkAvailable(context)
    fun canLoadImage(context: Context?) = isNetworkAvailable(context)
    fun shouldLoadImage(context: Context?) = isNetworkAvailable(context)
}
