/*
 * Turns a failure into an ApiException, taking code and msg from the JSON of an HTTP error body
 * when it parses, and defaulting to code 400.
 */
package tech.quamerel.judourili.network

import com.google.gson.Gson
import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException

class ErrorConverter {
    companion object {
        private val gson =  Gson()

        @Throws(IOException::class)
        fun toApiException(e: Throwable): ApiException {
            var exception: ApiException
            if (e is HttpException) {
                // string() consumes the body, so it can be read only once; an IOException while
                // reading escapes, as @Throws declares.
                val responseBodyCopy = e.response()?.errorBody()?.string()
                val errorBody = try {
                    gson.fromJson(responseBodyCopy ?: "", ErrorBody::class.java)
                } catch (parseError: JsonParseException) {
                    // A body that is not JSON keeps the HTTP status and message.
                    return ApiException(e.code(), e.message() ?: "", e)
                }
                // Gson returns null for an empty body, and absent fields stay null, so either case
                // yields code 400 with empty text.
                exception = ApiException(errorBody?.getCode() ?: 400, errorBody?.getMsg() ?: "", e)
            } else {
                exception = ApiException(400, "", e)
            }
            return exception
        }
    }
}
