/*
 * Carries a payment reply decoded with kotlinx.serialization, mapping its snake_case JSON keys
 * onto Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false or an empty string instead of
 * failing.
 */
@Serializable
data class ShopPayResult(
    val paid: Boolean = false,
    @SerialName("pay_type")
    val payType: String = "",
    @SerialName("pay_payload")
    val payPayload: String = "",
    @SerialName("notify_url")
    val notifyUrl: String = "",
    @SerialName("order_no")
    val orderNo: String = "",
    @SerialName("error_message")
    val errorMessage: String = "",
)
