package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantActionResult
import com.telravo.app.api.model.GroupBuyMerchantReviewList
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkAccepted
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkCreated
import com.telravo.app.api.model.GroupBuyMerchantStoreLinkList
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Every call that returns a value maps a JSON null data payload to a default-constructed result
 * instead of null, so callers cannot tell a missing payload from an empty one.
 */
object GroupBuyMerchantApi {
    suspend fun approveRefund(refundId: String): GroupBuyMerchantActionResult {
        val response = postJson("/refunds/$refundId/approve")
        val element = response.dataElement()
        // A JSON null payload falls back to a result carrying only the refund id.
        val result = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantActionResult>(element)
        return result
            ?: GroupBuyMerchantActionResult(refundId)
    }

    suspend fun rejectRefund(refundId: String, reason: String): GroupBuyMerchantActionResult {
        // The reason is trimmed but always sent, even when it is blank.
        val response = postJson("/refunds/$refundId/reject", mapOf("reason" to reason.trim()))
        val element = response.dataElement()
        val result = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantActionResult>(element)
        return result
            ?: GroupBuyMerchantActionResult(refundId)
    }

    suspend fun listReviews(
        status: Int? = null,
        rating: Int? = null,
        keyword: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantReviewList {
        val params = buildMap<String, String> {
            // Paging is always sent, defaulting to page 1 with 15 items.
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // Only a null filter is left out; zero is still sent as "0".
            status?.let { put("status", it.toString()) }
            rating?.let { put("rating", it.toString()) }
            // Blank text filters are dropped, and the date bounds go out as start_date and
            // end_date.
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
            dateFrom?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
            dateTo?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
        }
        val response = getJson("/reviews", params)
        val element = response.dataElement()
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantReviewList>(element)
        return list
            ?: GroupBuyMerchantReviewList()
    }

    /**
     * Any response data is discarded; nothing is returned.
     */
    suspend fun appealReview(reviewId: String, reason: String) {
        postJson("/reviews/$reviewId/appeal", mapOf("reason" to reason.trim()))
    }

    suspend fun createStoreLink(
        target: String,
        targetType: String = "auto",
        inviteStoreName: String = "",
        remark: String = "",
    ): GroupBuyMerchantStoreLinkCreated {
        val response = postJson(
            "/store-links",
            buildMap {
                // The target is always sent, even when it trims to an empty string.
                put("target", target.trim())
                // A blank type falls back to "auto", the same as the default, so an empty
                // target_type is never sent.
                put("target_type", targetType.ifBlank { "auto" })
                // Blank optional fields are left out rather than sent empty; a whitespace-only
                // value counts as blank.
                if (inviteStoreName.isNotBlank()) put("invite_store_name", inviteStoreName.trim())
                if (remark.isNotBlank()) put("remark", remark.trim())
            },
        )
        val element = response.dataElement()
        val created = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkCreated>(element)
        return created ?: GroupBuyMerchantStoreLinkCreated()
    }

    suspend fun listOutboundStoreLinks(): GroupBuyMerchantStoreLinkList {
        val response = getJson("/store-links/outbound")
        val element = response.dataElement()
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkList>(element)
        return list
            ?: GroupBuyMerchantStoreLinkList()
    }

    suspend fun listInboundStoreLinks(): GroupBuyMerchantStoreLinkList {
        val response = getJson("/store-links/inbound")
        val element = response.dataElement()
        val list = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkList>(element)
        return list
            ?: GroupBuyMerchantStoreLinkList()
    }

    suspend fun acceptStoreLink(linkId: String): GroupBuyMerchantStoreLinkAccepted {
        val response = postJson("/store-links/$linkId/accept")
        val element = response.dataElement()
        val accepted = if (element is JsonNull) null
            else response.jsonParser.decodeFromJsonElement<GroupBuyMerchantStoreLinkAccepted>(element)
        return accepted
            ?: GroupBuyMerchantStoreLinkAccepted()
    }

    suspend fun rejectStoreLink(linkId: String) {
        postJson("/store-links/$linkId/reject")
    }
}
