/*
 * Decodes one page of batch rows from JSON; a missing list key yields an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantCardBatchPage(
    val list: List<MerchantCardBatch> = emptyList(),
)
