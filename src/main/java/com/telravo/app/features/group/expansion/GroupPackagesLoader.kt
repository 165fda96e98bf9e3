/*
 * Fetches the expansion packages for groupId, mapping failures to null.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.GroupExpansionApi
import com.telravo.app.api.model.GroupExpansionPackage
import java.util.concurrent.CancellationException

internal suspend fun loadGroupPackages(groupId: String): List<GroupExpansionPackage>? = try {
    GroupExpansionApi.getPackages(groupId)
} catch (exception: CancellationException) {
    throw exception
} catch (_: Exception) {
    null
}
