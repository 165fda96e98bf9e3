/*
 * Fetches the local user info from MineApi and yields null when the request throws.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import java.util.concurrent.CancellationException

internal suspend fun fetchUser(): LocalUser? = try {
    MineApi.getInfo()
} catch (e: CancellationException) {
    // Cancellation still propagates.
    throw e
} catch (_: Exception) {
    null
}
