/*
 * Fetches group details for groupId, turning any failure into null.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.GroupApi
import com.telravo.app.api.model.ChatGroup
import java.util.concurrent.CancellationException

internal suspend fun loadGroupInfo(groupId: String): ChatGroup? = try {
    GroupApi.getInfo(groupId)
} catch (exception: CancellationException) {
    throw exception
} catch (_: Exception) {
    null
}
