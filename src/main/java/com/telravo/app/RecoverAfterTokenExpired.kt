/*
 * Recovers the IM session after token expiry, passing TokenExpired as reason.
 */
package com.telravo.app

suspend fun recoverAfterTokenExpired() {
    recoverImSession("TokenExpired")
}
