/*
 * Holds name and ID card fields decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys; an absent key decodes to an empty string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopRealnamePrefill(
    @SerialName("real_name") val realName: String = "",
    @SerialName("id_card_no") val idCardNo: String = "",
    @SerialName("id_card_front") val idCardFront: String = "",
    @SerialName("id_card_back") val idCardBack: String = ""
)
