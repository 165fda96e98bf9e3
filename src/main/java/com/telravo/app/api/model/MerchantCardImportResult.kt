package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 批量导入卡密的结果 */
@Serializable
data class MerchantCardImportResult(
    val total: Int = 0,
    val imported: Int = 0,
    val duplicated: Int = 0,
    @SerialName("batch_no") val batchNo: String = "",
)
