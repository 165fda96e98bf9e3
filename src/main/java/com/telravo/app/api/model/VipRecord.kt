package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** VIP 记录 */
@Serializable
data class VipRecord(
    val id: String = "",
    @SerialName("package_id") val packageId: Long = 0,
    @SerialName("start_time") val startTime: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    val source: String = "",
    @SerialName("source_order_no") val sourceOrderNo: String = "",
)
