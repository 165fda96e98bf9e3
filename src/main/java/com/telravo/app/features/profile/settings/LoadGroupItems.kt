/*
 * Fetches all "group" mall items, returning null instead of throwing on any failure.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.NumberMallApi
import com.telravo.app.api.model.NumberMallItem

internal suspend fun loadGroupItems(): List<NumberMallItem>? =
    runCatching { NumberMallApi.getAllItems("group") }.getOrNull()
