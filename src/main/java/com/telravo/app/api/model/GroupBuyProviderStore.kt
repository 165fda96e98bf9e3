/*
 * Holds one store record decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties; every property has a default, so absent keys decode as empty strings, zero
 * or null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * createTime alone is nullable, so it accepts an explicit JSON null; with default Json settings, a
 * null for any other property fails decoding.
 */
@Serializable
data class GroupBuyProviderStore(
    val id: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    val name: String = "",
    @SerialName("store_code") val storeCode: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    @SerialName("district_code") val districtCode: String = "",
    val address: String = "",
    val phone: String = "",
    @SerialName("business_status") val businessStatus: Int = 0,
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("bind_source") val bindSource: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
