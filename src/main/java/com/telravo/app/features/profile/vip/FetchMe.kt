/*
 * Fetches VipMe from VipApi and returns null when the request throws.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.VipApi
import com.telravo.app.api.model.VipMe
import java.util.concurrent.CancellationException

internal suspend fun fetchMe(): VipMe? = try {
    VipApi.getMe()
} catch (e: CancellationException) {
    // Cancellation is rethrown.
    throw e
} catch (_: Exception) {
    null
}
