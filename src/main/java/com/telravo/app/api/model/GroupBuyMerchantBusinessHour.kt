/*
 * Serializable pair of start and end strings for business hours; a missing key decodes as an empty
 * string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantBusinessHour(
    val start: String = "",
    val end: String = "",
)
