package tech.quamerel.judourili.network

import com.google.gson.Gson
import retrofit2.HttpException
import java.io.IOException

class ErrorConverter {
    companion object {
        private val gson =  Gson()

        @Throws(IOException::class)
        fun toApiException(e: Throwable): ApiException {
            var exception: ApiException
            if (e is HttpException) {
                // string() consumes the error body, so it can be read only once.
                val responseBodyCopy = e.response()?.errorBody()?.string()
                // An empty or missing body parses to null, which gives code 400 and msg "".
                val errorBody = gson.fromJson(responseBodyCopy ?: "", ErrorBody::class.java)
                exception = ApiException(errorBody?.getCode() ?: 400, errorBody?.getMsg() ?: "", e)
            } else {
                exception = ApiException(400, "", e)
            }
            return exception
        }
    }
}
