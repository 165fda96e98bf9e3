/*
 * Decodes a coupon whose fields may arrive under either of two key sets; every field has a
 * default, and computed properties pick whichever key set is non-blank.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCoupon(
    val id: String = "",
    @SerialName("name") val backendName: String = "",
    @SerialName("title") val legacyTitle: String = "",
    @SerialName("owner_type") val backendOwnerType: Int = 0,
    @SerialName("type") val legacyType: String = "",
    @SerialName("discount_cents") val discountCents: Long = 0L,
    @SerialName("threshold_cents") val thresholdCents: Long = 0L,
    @SerialName("valid_end_time") val backendValidEnd: String = "",
    @SerialName("expire_time") val legacyExpire: String = "",
    @SerialName("usable") val legacyUsable: Boolean = true,
    @SerialName("reason") val reason: String = "",
) {
    val title: String
        get() = backendName.ifBlank { legacyTitle }

    /**
     * A non-blank type string wins; otherwise owner_type 1 gives "platform", 2 gives "merchant",
     * and anything else, including the default 0, gives blank.
     */
    val type: String
        get() = legacyType.ifBlank {
            when (backendOwnerType) {
                1 -> "platform"
                2 -> "merchant"
                else -> ""
            }
        }

    val expireTime: String
        get() = backendValidEnd.ifBlank { legacyExpire }

    /**
     * A non-blank reason makes the coupon unusable even when usable is true or missing.
     */
    val usable: Boolean
        get() = legacyUsable && reason.isBlank()
}
