/*
 * Exception carrying a numeric code and message text, which ApiObserver and ErrorConverter build
 * and branch on; code and msg stay mutable after construction.
 */
package tech.quamerel.judourili.network

class ApiException : Exception {
    var code: Int = 0
    var msg: String? = null
    var errorCause: Throwable? = null

    constructor(code: Int, msg: String) : this(code, msg, Throwable()) {
        this.code = code
        this.msg = msg
    }

    /**
     * Leaves code at 0 and the msg field null, so ApiObserver reads empty text.
     */
    constructor(msg: String?, errorCause: Throwable?) : super(msg, errorCause)

    constructor(code: Int, msg: String?, errorCause: Throwable?) : super(msg, errorCause) {
        this.code = code
        this.msg = msg
        this.errorCause = errorCause
    }

    fun code(code: Int) {
        this.code = code
    }

    fun msg(msg: String) {
        this.msg = msg
    }
}
