/*
 * Turns a url string into a map of its decoded query parameters plus a "path" entry, through one
 * shared instance.
 */
package tech.quamerel.judourili.util

import android.net.Uri

class UrlParams {

    /**
     * Splits a url into its query parameters, %-decoded, plus "path": the url before the "?".
     * For "judou://detail?type=tag&id=3" this gives path "judou://detail", type "tag" and id "3".
     */
    fun parse(url: String): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["path"] = url.substringBefore('?')
        // With no "?" the query is empty and only path is returned; "a&&b" yields an empty piece,
        // which is skipped.
        for (pair in url.substringAfter('?', "").split('&')) {
            if (pair.isEmpty()) continue
            // A key without "=" maps to ""; a repeated key keeps its last value, and a query key
            // named path overwrites the path entry.
            params[Uri.decode(pair.substringBefore('='))] = Uri.decode(pair.substringAfter('=', ""))
        }
        return params
    }

    companion object {
        val helper = UrlParams()
    }
}
