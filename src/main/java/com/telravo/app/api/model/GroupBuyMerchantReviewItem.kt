/*
 * Holds one merchant review of a group-buy deal as decoded from JSON. Every field has a default,
 * so missing keys decode to empty strings, zeros, an empty list or null. Computed getters turn
 * integer and mixed-type flags into booleans and pick one appeal status from three possible
 * sources.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Snake_case JSON keys map through SerialName, and fields without it use their Kotlin names.
 */
@Serializable
data class GroupBuyMerchantReviewItem(
    val id: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_nickname") val userNickname: String = "",
    @SerialName("user_avatar") val userAvatar: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("deal_title") val dealTitle: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    val rating: Int = 0,
    val content: String = "",
    @SerialName("is_anonymous") val isAnonymousFlag: Int = 0,
    val status: Int = 0,
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("like_count") val likeCount: Long = 0,
    @SerialName("reply_count") val replyCount: Int = 0,
    val media: List<GroupBuyMerchantReviewMedia> = emptyList(),
    val reply: GroupBuyMerchantReviewReply? = null,
    val appeal: GroupBuyMerchantReviewAppealBrief? = null,
    @SerialName("appealed") val appealedRaw: JsonElement? = null,
    @SerialName("appeal_status") val appealStatus: Int = 0,
    @SerialName("appeal_status_text") val appealStatusText: String = "",
    @SerialName("create_time") val createTime: String? = null
) {
    /**
     * Any nonzero value counts as anonymous, so both 1 and 2 give true.
     */
    val isAnonymous: Boolean get() = isAnonymousFlag != 0

    // The server sends "appealed" either as a boolean or as 0/1.
    val appealed: Boolean get() = when (val raw = appealedRaw) {
        is JsonPrimitive -> raw.content == "true" || raw.content == "1"
        else -> false
    }
    /**
     * True if any one of the three appeal signals is present, so an appeal object whose status is
     * 0 still counts.
     */
    val hasAppeal: Boolean get() = appealed || appealStatus > 0 || appeal != null

    // Falls back to status code 10 when only the appealed flag is set.
    val appealStatusCode: Int get() = when {
        // The branch order sets precedence: appealStatus 3 with appeal.status 1 yields 3.
        appealStatus > 0 -> appealStatus
        // The nested status is used only when appealStatus is zero or negative. Because appeal is
        // a val, smart cast allows access without a null check.
        appeal != null -> appeal.status
        appealed -> GroupBuyMerchantReviewAppealStatus.PENDING
        else -> GroupBuyMerchantReviewAppealStatus.NONE
    }
}
