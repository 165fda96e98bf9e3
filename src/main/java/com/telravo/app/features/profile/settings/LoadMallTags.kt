/*
 * Loads mall tags, passing false, into the given Compose state.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.NumberMallApi
import com.telravo.app.api.model.NumberMallTag

internal suspend fun loadMallTags(mallTags: MutableState<List<NumberMallTag>>) {
    val tags = runCatching { NumberMallApi.getTags(false) }.getOrNull()
    // A failed fetch leaves the previous tags in place.
    if (tags != null) mallTags.value = tags
}
