/*
 * Models one group-buy merchant store as it appears in JSON, with snake_case keys mapped to Kotlin
 * properties and the business-hour entries decoded into their own type.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode an object that omits any key.
 * A missing status reads as 0 and missing coordinates as 0.0, which a caller cannot tell apart
 * from a real zero.
 */
@Serializable
data class GroupBuyMerchantStore(
    val id: String = "",
    val name: String = "",
    @SerialName("store_code") val storeCode: String = "",
    val address: String = "",
    val city: String = "",
    @SerialName("business_status") val businessStatus: Int = 0,
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    val images: List<String> = emptyList(),
    val province: String = "",
    val district: String = "",
    @SerialName("city_code") val cityCode: String = "",
    @SerialName("district_code") val districtCode: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val phone: String = "",
    @SerialName("business_hours") val businessHours: List<GroupBuyMerchantBusinessHour> = emptyList(),
    val tags: List<String> = emptyList(),
    @SerialName("parking_info") val parkingInfo: String = "",
    @SerialName("poi_id") val poiId: String = "",
    @SerialName("poi_name") val poiName: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = ""
)
