/*
 * Models a serializable address whose snake_case JSON keys map to camelCase properties; every
 * field has a default, so absent keys decode as 0 or empty strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopAddress(
    val id: Long = 0,
    @SerialName("receiver_name") val receiverName: String = "",
    @SerialName("receiver_phone") val receiverPhone: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val detail: String = "",
    @SerialName("postal_code") val postalCode: String = "",
    @SerialName("is_default") val isDefault: Int = 0,
) {
    /**
     * Skips blank parts and joins the rest with spaces, so province "", city "A", district "B"
     * gives "A B"; as a getter it has no backing field and is not serialized.
     */
    val regionText: String get() = listOf(province, city, district).filter { it.isNotBlank() }.joinToString(" ")
}
