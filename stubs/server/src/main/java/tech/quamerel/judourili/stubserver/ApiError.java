/* An error reply of the stand-in backend (see StubServer): HTTP status plus the app's {code,msg} body. */
package tech.quamerel.judourili.stubserver;

final class ApiError extends RuntimeException {
    final int status, code;

    ApiError(int status, int code, String msg) {
        super(msg, null, false, false);
        this.status = status;
        this.code = code;
    }
}
