/*
 * Fetches the VIP package list; null means the call threw, which is not the same as an empty list.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.VipApi
import com.telravo.app.api.model.VipPackage
import java.util.concurrent.CancellationException

internal suspend fun fetchPackages(): List<VipPackage>? = try {
    VipApi.getPackages()
} catch (e: CancellationException) {
    throw e
} catch (_: Exception) {
    null
}
