/*
 * Recovers the IM session after being kicked offline, passing KickedOffline as reason.
 */
package com.telravo.app

suspend fun recoverAfterKickedOffline() {
    recoverImSession("KickedOffline")
}
