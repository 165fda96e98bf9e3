/*
 * Wraps the number mall tags; a missing list decodes as empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class NumberMallTagList(
    val list: List<NumberMallTag> = emptyList(),
)
