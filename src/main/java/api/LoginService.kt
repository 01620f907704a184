package api

/**
 * RequestUtil.authApi is created from this interface but never called.
 */
interface LoginService
