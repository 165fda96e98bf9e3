/*
 * Fetches wallet info, returning null on any failure except cancellation.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.WalletInfo
import java.util.concurrent.CancellationException

internal suspend fun loadWalletInfo(): WalletInfo? = try {
    WalletApi.getInfo(false)
} catch (exception: CancellationException) {
    // Rethrown so the enclosing coroutine still stops when cancelled.
    throw exception
} catch (_: Exception) {
    null
}
