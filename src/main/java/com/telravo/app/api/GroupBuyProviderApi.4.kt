package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderCommissionList
import com.telravo.app.api.model.GroupBuyProviderMerchantDetail
import com.telravo.app.api.model.GroupBuyProviderMerchantList
import com.telravo.app.api.model.GroupBuyProviderOrderList
import com.telravo.app.api.model.GroupBuyProviderStoreList
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

class GroupBuyProviderApi {
    suspend fun listMerchants(
        keyword: String? = null,
        auditStatus: Int? = null,
        districtCode: String? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderMerchantList {
        val resp = getJson(
            "/merchants",
            buildMap {
                // Paging is always sent, with page 1 and page size 15 by default.
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // Blank keywords are left out entirely. A non-blank keyword is sent trimmed, so "
                // tea " goes out as "tea".
                keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it.trim()) }
                // Only a null status leaves out the filter. A status of 0 is still sent as "0".
                auditStatus?.let { put("audit_status", it.toString()) }
                // Unlike the keyword, a non-blank district code is sent without trimming.
                districtCode?.takeIf { it.isNotBlank() }?.let { put("district_code", it) }
            }
        )
        val node = resp.dataElement()
        // A JSON null payload becomes an empty list instead of being passed to the decoder, which
        // expects an object here.
        if (node is JsonNull) return GroupBuyProviderMerchantList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    suspend fun getMerchant(merchantId: String): GroupBuyProviderMerchantDetail? {
        val resp = getJson("/merchants/$merchantId")
        val node = resp.dataElement()
        // A null payload means there is no merchant, so callers get null rather than an empty
        // detail.
        if (node is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    suspend fun listMerchantStores(merchantId: String): GroupBuyProviderStoreList {
        val resp = getJson("/merchants/$merchantId/stores")
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderStoreList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    suspend fun listMerchantOrders(
        merchantId: String,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderOrderList {
        val resp = getJson(
            "/merchants/$merchantId/orders",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderOrderList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

    suspend fun listMerchantCommissions(
        merchantId: String,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15
    ): GroupBuyProviderCommissionList {
        val resp = getJson(
            "/merchants/$merchantId/commissions",
            buildMap {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                status?.let { put("status", it.toString()) }
            }
        )
        val node = resp.dataElement()
        if (node is JsonNull) return GroupBuyProviderCommissionList()
        return resp.jsonParser.decodeFromJsonElement(node)
    }

}
