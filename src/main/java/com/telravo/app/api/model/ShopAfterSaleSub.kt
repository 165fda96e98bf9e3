package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 售后记录（退款 / 退货退款） */
@Serializable
data class ShopAfterSaleSub(
    val id: Long = 0,
    val status: String = "",
    @SerialName("express_company") val expressCompany: String = "",
    @SerialName("express_no") val expressNo: String = "",
)
