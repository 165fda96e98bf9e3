package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantRefundDetail
import com.telravo.app.api.model.GroupBuyMerchantRefundList
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecordList
import com.telravo.app.api.model.GroupBuyMerchantVerifyRevokeApplyList
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull

// The calls for verification records, revoke applications, verification statistics and refunds.
// The members they use that are declared elsewhere in the class are:
//   private suspend fun getJson(path: String, param: Map<String, String> (has a default)): ApiResponse
//   private suspend fun postJson(path: String, data: Map<String, Any>): ApiResponse
object GroupBuyMerchantApi {

    /** 核销记录 `/verify/records` */
    suspend fun listVerifyRecords(
        status: Int? = null,
        storeId: String? = null,
        operatorId: String? = null,
        voucherCode: String? = null,
        keyword: String? = null,
        dateFrom: String? = null,
        dateTo: String? = null,
        startTime: String? = null,
        endTime: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantVerifyRecordList {
        val resp = getJson(
            "/verify/records",
            buildMap {
                // Paging is always sent, as strings because query parameters are a string map; the
                // defaults request page 1 with 15 rows.
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // Only null leaves status out, so a status of 0 is still sent as a filter.
                status?.let { put("status", it.toString()) }
                // Blank text filters are dropped rather than sent empty, so an empty search box
                // means no filter on that field.
                storeId?.takeIf { it.isNotBlank() }?.let { put("store_id", it) }
                operatorId?.takeIf { it.isNotBlank() }?.let { put("operator_id", it) }
                voucherCode?.takeIf { it.isNotBlank() }?.let { put("voucher_code", it) }
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
                dateFrom?.takeIf { it.isNotBlank() }?.let { put("date_from", it) }
                dateTo?.takeIf { it.isNotBlank() }?.let { put("date_to", it) }
                startTime?.takeIf { it.isNotBlank() }?.let { put("start_time", it) }
                endTime?.takeIf { it.isNotBlank() }?.let { put("end_time", it) }
            },
        )
        val data = resp.dataElement()
        // A null data field gives an empty list rather than a decoding error, so callers never
        // need to handle null here.
        return if (data is JsonNull) {
            GroupBuyMerchantVerifyRecordList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyRecordList.serializer(), data)
        }
    }

    /** @deprecated 使用 [applyVerifyRevoke] 走撤销申请流程 */
    @Deprecated("使用 applyVerifyRevoke 走撤销申请流程")
    suspend fun revokeVerify(verifyId: String, reason: String = "") {
        // A blank reason leaves the body empty; a non-blank one is sent as given, without
        // trimming.
        postJson(
            "/verify/$verifyId/revoke",
            buildMap { if (reason.isNotBlank()) put("reason", reason) },
        )
    }

    /** 提交核销撤销申请 `POST /verify/{id}/revoke-apply` */
    suspend fun applyVerifyRevoke(verifyId: String, reason: String) {
        // The reason is trimmed and always sent, even when it trims to an empty string, unlike the
        // deprecated call above, which leaves it out when blank.
        postJson(
            "/verify/$verifyId/revoke-apply",
            buildMap { put("reason", reason.trim()) },
        )
    }

    /** 撤销申请列表 `GET /verify-revoke-applies` */
    suspend fun listVerifyRevokeApplies(
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantVerifyRevokeApplyList {
        val resp = getJson(
            "/verify-revoke-applies",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            },
        )
        val data = resp.dataElement()
        return if (data is JsonNull) {
            GroupBuyMerchantVerifyRevokeApplyList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyRevokeApplyList.serializer(), data)
        }
    }

    /** 核销统计 `/verify/stats` */
    suspend fun getVerifyStats(): GroupBuyMerchantVerifyStats? {
        val resp = getJson("/verify/stats")
        val data = resp.dataElement()
        // Unlike the list calls, a null data field surfaces as null, so callers must handle
        // missing stats.
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantVerifyStats.serializer(), data)
    }

    /** 售后/退款 `/refunds` */
    suspend fun listRefunds(
        status: String? = null,
        refundType: Int? = null,
        keyword: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantRefundList {
        val resp = getJson(
            "/refunds",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // Status here is text, so a blank value is dropped, while refund type 0 is still
                // sent.
                status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
                refundType?.let { put("refund_type", it.toString()) }
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
                startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
                endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
            },
        )
        val data = resp.dataElement()
        return if (data is JsonNull) {
            GroupBuyMerchantRefundList()
        } else {
            resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantRefundList.serializer(), data)
        }
    }

    /** 售后/退款 `/refunds/{id}` */
    suspend fun getRefund(refundId: String): GroupBuyMerchantRefundDetail? {
        // A null data field returns null, which callers can treat as no refund found.
        val resp = getJson("/refunds/$refundId")
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantRefundDetail.serializer(), data)
    }
}
