package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分页包装 */
@Serializable
data class MerchantWalletRecordPage(
    val list: List<MerchantWalletRecord> = emptyList(),
    val total: Long = 0L,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 15,
)
