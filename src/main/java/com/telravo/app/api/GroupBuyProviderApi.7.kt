package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderActionResult
import com.telravo.app.api.model.GroupBuyProviderCommissionList
import com.telravo.app.api.model.GroupBuyProviderDraft
import com.telravo.app.api.model.GroupBuyProviderSettlementInfo
import com.telravo.app.api.model.GroupBuyProviderWalletInfo
import com.telravo.app.api.model.GroupBuyProviderWalletRecordList
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull

object GroupBuyProviderApi {
    /** 确认提交草稿：POST /merchants/drafts/{id}/confirm-submit，body { "code": "..." }。 */
    suspend fun confirmSubmitDraft(draftId: String, code: String): GroupBuyProviderActionResult {
        // The code is trimmed, so surrounding whitespace from input is not sent.
        val res = postJson("/merchants/drafts/$draftId/confirm-submit", mapOf("code" to code.trim()))
        // A JSON null `data` is treated as no draft, so decoding is skipped instead of failing on
        // null.
        val draft = res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderDraft.serializer(), it) }
        // With no draft returned, the result carries an empty merchantId and status 0.
        return GroupBuyProviderActionResult(merchantId = draft?.merchantId.orEmpty(), status = draft?.status ?: 0)
    }

    /** 直接提交草稿：POST /merchants/drafts/{id}/submit。 */
    suspend fun submitDraft(draftId: String): GroupBuyProviderActionResult {
        val res = postJson("/merchants/drafts/$draftId/submit")
        val draft = res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderDraft.serializer(), it) }
        return GroupBuyProviderActionResult(merchantId = draft?.merchantId.orEmpty(), status = draft?.status ?: 0)
    }

    /**
     * Returns null when the server sends JSON null as `data`.
     */
    suspend fun getWallet(): GroupBuyProviderWalletInfo? {
        val res = getJson("/wallet")
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderWalletInfo.serializer(), it) }
    }

    suspend fun getSettlementAccount(): GroupBuyProviderSettlementInfo? {
        val res = getJson("/settlement-account")
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderSettlementInfo.serializer(), it) }
    }

    /** 修改结算账户：body { bank_name, branch, account_name, account_no, remark? } */
    suspend fun submitSettlementChange(
        bankName: String,
        branch: String,
        accountName: String,
        accountNo: String,
        remark: String = "",
    ) {
        val body = buildMap<String, Any> {
            put("bank_name", bankName.trim())
            put("branch", branch.trim())
            put("account_name", accountName.trim())
            put("account_no", accountNo.trim())
            // Remark is left out of the body when blank, so an empty remark is never sent.
            if (remark.isNotBlank()) put("remark", remark.trim())
        }
        // Only the request matters here; the response data is not read.
        postJson("/settlement-account", body)
    }

    suspend fun listWalletRecords(
        bizType: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderWalletRecordList {
        // Paging is always sent, while filters are added only when given; blank dates are dropped.
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        bizType?.let { params["biz_type"] = "$it" }
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val res = getJson("/wallet/records", params)
        // Null `data` yields an empty list object rather than null, unlike getWallet and
        // getSettlementAccount.
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderWalletRecordList.serializer(), it) }
            ?: GroupBuyProviderWalletRecordList()
    }

    suspend fun listCommissions(
        status: Int? = null,
        merchantId: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyProviderCommissionList {
        val params = mutableMapOf("page" to "$page", "page_size" to "$pageSize")
        status?.let { params["status"] = "$it" }
        // A blank merchantId is omitted, so it does not filter by an empty id.
        if (!merchantId.isNullOrBlank()) params["merchant_id"] = merchantId
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val res = getJson("/commissions", params)
        return res.dataElement().takeUnless { it is JsonNull }
            ?.let { res.jsonParser.decodeFromJsonElement(GroupBuyProviderCommissionList.serializer(), it) }
            ?: GroupBuyProviderCommissionList()
    }
}
