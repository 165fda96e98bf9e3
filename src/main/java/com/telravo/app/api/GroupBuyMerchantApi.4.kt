package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantSettlementDetail
import com.telravo.app.api.model.GroupBuyMerchantSettlementList
import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.api.model.GroupBuyMerchantStoreCreated
import com.telravo.app.api.model.GroupBuyMerchantStoreDetail
import com.telravo.app.api.model.GroupBuyMerchantStoreStaffList
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.api.model.GroupBuyMerchantWithdrawCreated
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull

class GroupBuyMerchantApi(private val provider: GroupBuyMerchantApiProvider) {
    // ---------------- 门店 ----------------

    suspend fun getStore(storeId: String): GroupBuyMerchantStore? {
        val response = getJson("/stores/$storeId")
        val element = response.dataElement()
        val detail = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreDetail.serializer(),
                element
            )
        }
        // The store arrives wrapped in a detail object; null when data is JsonNull or the detail
        // holds no store.
        return detail?.store
    }

    suspend fun createStore(payload: Map<String, Any>): GroupBuyMerchantStoreCreated {
        val response = postJson("/stores", payload)
        val element = response.dataElement()
        val created = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreCreated.serializer(),
                element
            )
        }
        // A JsonNull data yields a default-constructed GroupBuyMerchantStoreCreated, never null,
        // so callers must check its fields to tell an empty reply from a filled one.
        return created ?: GroupBuyMerchantStoreCreated()
    }

    suspend fun updateStore(storeId: String, payload: Map<String, Any>) {
        // The response body is not read here.
        putJson("/stores/$storeId", payload)
    }

    suspend fun deleteStore(storeId: String) {
        deleteJson("/stores/$storeId")
    }

    suspend fun setStoreBusinessStatus(storeId: String, businessStatus: Int) {
        val payload = mapOf<String, Any>("business_status" to businessStatus)
        postJson("/stores/$storeId/status", payload)
    }

    // ---------------- 员工 ----------------

    suspend fun listStoreStaff(storeId: String): GroupBuyMerchantStoreStaffList {
        val response = getJson("/stores/$storeId/staff")
        val element = response.dataElement()
        val list = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantStoreStaffList.serializer(),
                element
            )
        }
        // A JsonNull data yields an empty list object, so this never returns null.
        return list ?: GroupBuyMerchantStoreStaffList()
    }

    suspend fun addStoreStaff(storeId: String, accountId: String) {
        val payload = mapOf<String, Any>("account_id" to accountId)
        postJson("/stores/$storeId/staff", payload)
    }

    suspend fun removeStoreStaff(storeId: String, accountId: String) {
        deleteJson("/stores/$storeId/staff/$accountId")
    }

    // ---------------- 钱包 ----------------

    suspend fun getWallet(): GroupBuyMerchantWalletInfo? {
        val response = getJson("/wallet")
        val element = response.dataElement()
        // Unlike the list calls, a JsonNull data means no wallet and yields null rather than an
        // empty object.
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(
            GroupBuyMerchantWalletInfo.serializer(),
            element
        )
    }

    // ---------------- 结算 ----------------

    suspend fun listSettlements(
        status: Int? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyMerchantSettlementList {
        // LinkedHashMap keeps insertion order, so with page = 2 and the rest defaulted the query
        // parameters go out as page=2, page_size=15.
        val params = LinkedHashMap<String, String>()
        params["page"] = page.toString()
        params["page_size"] = pageSize.toString()
        if (status != null) params["status"] = status.toString()
        // Blank dates are dropped like null ones, so startDate = "" sends no start_date; status is
        // dropped only when null, so 0 is still sent.
        if (!startDate.isNullOrBlank()) params["start_date"] = startDate
        if (!endDate.isNullOrBlank()) params["end_date"] = endDate
        val response = getJson("/settlements", params)
        val element = response.dataElement()
        val list = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantSettlementList.serializer(),
                element
            )
        }
        // A JsonNull data yields an empty list object, so this never returns null.
        return list ?: GroupBuyMerchantSettlementList()
    }

    suspend fun getSettlement(settlementId: String): GroupBuyMerchantSettlementDetail? {
        val response = getJson("/settlements/$settlementId")
        val element = response.dataElement()
        // A JsonNull data yields null rather than a default detail.
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(
            GroupBuyMerchantSettlementDetail.serializer(),
            element
        )
    }

    // ---------------- 提现 ----------------

    suspend fun applyWithdraw(
        amountCents: Long,
        accountType: Int,
        accountName: String,
        accountNo: String,
        bankName: String,
        remark: String = ""
    ): GroupBuyMerchantWithdrawCreated {
        // remark is always sent, as "" when not given; the amount goes as whole cents in a Long.
        val payload = mapOf<String, Any>(
            "amount_cents" to amountCents,
            "account_type" to accountType,
            "account_name" to accountName,
            "account_no" to accountNo,
            "bank_name" to bankName,
            "remark" to remark
        )
        val response = postJson("/withdraws", payload)
        val element = response.dataElement()
        val created = if (element is JsonNull) {
            null
        } else {
            response.jsonParser.decodeFromJsonElement(
                GroupBuyMerchantWithdrawCreated.serializer(),
                element
            )
        }
        // Same fallback as createStore: a JsonNull data gives a default
        // GroupBuyMerchantWithdrawCreated instead of null.
        return created ?: GroupBuyMerchantWithdrawCreated()
    }

}
