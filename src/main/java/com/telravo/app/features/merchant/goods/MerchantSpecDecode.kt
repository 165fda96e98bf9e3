package com.telravo.app.features.merchant.goods

/** 批量 key 解码结果（见 [merchantDecodeSpecKeys]）。 */
data class MerchantSpecDecode(
    /** 成功还原的规格组；有无法解码的 key 时为 null。 */
    val groups: List<MerchantSpecGroup>?,
    /** 无法解码的原始 key。 */
    val failedKeys: List<String>,
)
