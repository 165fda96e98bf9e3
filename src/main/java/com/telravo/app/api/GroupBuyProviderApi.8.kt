package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderAuthData
import com.telravo.app.api.model.GroupBuyProviderCommissionSummary
import com.telravo.app.api.model.GroupBuyProviderRegionInfo
import com.telravo.app.api.model.GroupBuyProviderSettlementDetail
import com.telravo.app.api.model.GroupBuyProviderSettlementList
import com.telravo.app.api.model.GroupBuyProviderWithdrawCreated
import com.telravo.app.api.model.GroupBuyProviderWithdrawDetail
import com.telravo.app.api.model.GroupBuyProviderWithdrawList
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.serializer

class GroupBuyProviderApi {
    suspend fun getCommissionSummary(): GroupBuyProviderCommissionSummary? {
        val response = getJson("/commissions/summary")
        return response.dataOr<GroupBuyProviderCommissionSummary?>(null)
    }

    suspend fun listSettlements(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderSettlementList {
        // Query values are strings, so numbers are converted first; status is left out entirely
        // when null rather than sent empty.
        val data = mutableMapOf("page" to page.toString(), "page_size" to pageSize.toString())
        status?.let { data["status"] = it.toString() }
        val response = getJson("/settlements", data)
        return response.dataOr(GroupBuyProviderSettlementList())
    }

    suspend fun getSettlement(settlementId: String): GroupBuyProviderSettlementDetail? {
        val response = getJson("/settlements/$settlementId")
        return response.dataOr<GroupBuyProviderSettlementDetail?>(null)
    }

    suspend fun applyWithdraw(amountCents: Long, accountType: Int, accountName: String, accountNo: String, bankName: String, remark: String = ""): GroupBuyProviderWithdrawCreated {
        // The amount goes as whole cents in a Long, never a fractional value; text fields are
        // trimmed so stray spaces from input are not sent.
        val data = mapOf(
            "amount_cents" to amountCents,
            "account_type" to accountType,
            "account_name" to accountName.trim(),
            "account_no" to accountNo.trim(),
            "bank_name" to bankName.trim(),
            "remark" to remark.trim(),
        )
        val response = postJson("/withdraws", data)
        return response.dataOr(GroupBuyProviderWithdrawCreated())
    }

    suspend fun listWithdraws(status: Int? = null, page: Int = 1, pageSize: Int = 15): GroupBuyProviderWithdrawList {
        val data = mutableMapOf("page" to page.toString(), "page_size" to pageSize.toString())
        status?.let { data["status"] = it.toString() }
        val response = getJson("/withdraws", data)
        return response.dataOr(GroupBuyProviderWithdrawList())
    }

    suspend fun getWithdraw(withdrawId: String): GroupBuyProviderWithdrawDetail? {
        val response = getJson("/withdraws/$withdrawId")
        return response.dataOr<GroupBuyProviderWithdrawDetail?>(null)
    }

    suspend fun uploadInvoice(withdrawId: String, invoiceUrl: String) {
        // The response body is not read here.
        postJson("/withdraws/$withdrawId/invoice", mapOf("invoice_url" to invoiceUrl.trim()))
    }

    fun regionInfoOf(auth: GroupBuyProviderAuthData): GroupBuyProviderRegionInfo = auth.region

    // Decodes the response data as T; falls back to [default] when the data is JSON null or decodes to null.
    private inline fun <reified T> ApiResponse.dataOr(default: T): T {
        val element = this.dataElement()
        // JSON null data returns the default before decoding, so list calls get an empty result
        // object instead of failing to decode null into a non-null type.
        if (element is JsonNull) return default
        // The serializer is built for T itself, so a nullable T decodes null data to null, and the
        // elvis then substitutes the default.
        return this.jsonParser.decodeFromJsonElement(this.jsonParser.serializersModule.serializer<T>(), element) ?: default
    }
}
