package com.telravo.app.features.merchant.goods

/**
 * 真实规格草稿。
 *
 * [specKey] 用 {name:value|...} 编码（见 [merchantEncodeSpecKey]），如 "颜色:黑色|版本:双端"。
 * 编辑态 [id] 在列表已存（>0）；[hasCards] 标记该 SKU 已有卡密。
 */
data class MerchantSkuDraft(
    val id: Long = 0,
    val specKey: String = "",
    val specName: String = "",
    val specImage: String = "",
    val priceText: String = "",
    val originalPriceText: String = "",
    val stockText: String = "0",
    val status: Int = 1,
    val cardUnused: Long = 0,
    val cardUsed: Long = 0,
    val cardInvalid: Long = 0,
) {
    /**
     * Counts used and invalid cards too, so an SKU whose cards are all spent or invalid still
     * reports true.
     */
    val hasCards: Boolean get() = (cardUnused + cardUsed + cardInvalid) > 0

    /** 规格展示名；specName 为空时从 specKey 还原可读名。 */
    val displayName: String
        get() = specName.ifBlank {
            // A blank key means the single default spec. A key that cannot be decoded is shown
            // as-is.
            if (specKey.isBlank()) "默认规格" else merchantSpecNameFromKey(specKey)
        }
}
