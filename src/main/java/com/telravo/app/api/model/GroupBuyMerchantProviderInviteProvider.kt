/*
 * Models one provider record decoded from JSON; every field defaults to an empty string, so
 * missing keys still decode, and a region label is derived from the address parts.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderInviteProvider(
    val id: String = "",
    @SerialName("provider_no")
    val providerNo: String = "",
    val name: String = "",
    @SerialName("region_code")
    val regionCode: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = ""
) {
    /**
     * Recomputed on each read and not serialized, since it has no backing field. It trims the
     * parts, drops blanks and repeats, then joins with spaces, so " Beijing", "Beijing", "" gives
     * "Beijing".
     */
    val regionLabel: String
        get() = listOf(province, city, district)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" ")
}
