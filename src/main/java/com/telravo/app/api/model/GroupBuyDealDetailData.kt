package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response that omits a key still decodes, yielding an empty deal,
 * empty lists or an empty review summary.
 */
@Serializable
data class GroupBuyDealDetailData(
    val deal: GroupBuyDeal = GroupBuyDeal(),
    val skus: List<GroupBuySku> = emptyList(),
    val contents: List<GroupBuyContentGroup> = emptyList(),
    val media: List<GroupBuyMedia> = emptyList(),
    val stores: List<GroupBuyDealStore> = emptyList(),
    @SerialName("review_summary") val reviewSummary: GroupBuyReviewSummary = GroupBuyReviewSummary(),
) {
    // Non-video media first, then the deal's images, then its cover.
    val gallery: List<String>
        get() = media
            .filter { it.type != 2 }
            .mapNotNull { it.url.ifBlank { it.cover }.ifBlank { null } }
            .ifEmpty { deal.images.ifEmpty { listOfNotNull(deal.cover.ifBlank { null }) } }

    /**
     * Type 2 is treated as video, matching the gallery filter. Gives an empty string, not null,
     * when no video entry has a non-blank URL.
     */
    val videoUrl: String
        get() = media.firstOrNull { it.type == 2 && it.url.isNotBlank() }?.url.orEmpty()

    // The in-stock SKU with the most stock, else the first SKU.
    val defaultSku: GroupBuySku?
        get() = skus.filter { it.stock > 0 }.maxByOrNull { it.stock } ?: skus.firstOrNull()
}
