/*
 * Describes one merchant qualification entry decoded from API JSON with kotlinx.serialization.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode, and daysLeft stays null.
 */
@Serializable
data class GroupBuyMerchantQualificationItem(
    val type: String = "",
    val name: String = "",
    val url: String = "",
    @SerialName("expire_date") val expireDate: String = "",
    @SerialName("days_left") val daysLeft: Int? = null,
    val expired: Boolean = false,
)
