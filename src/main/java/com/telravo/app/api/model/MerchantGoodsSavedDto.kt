/*
 * Serializable saved-goods result where a missing id decodes as 0 and a missing status as -1.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantGoodsSavedDto(
    val id: Long = 0,
    val status: Int = -1,
)
