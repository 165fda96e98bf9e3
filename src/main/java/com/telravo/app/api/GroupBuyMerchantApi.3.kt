package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyMerchantApplyData
import com.telravo.app.api.model.GroupBuyMerchantCategoryList
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.api.model.GroupBuyMerchantDashboard
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.api.model.GroupBuyMerchantDealCreated
import com.telravo.app.api.model.GroupBuyMerchantDealDetail
import com.telravo.app.api.model.GroupBuyMerchantDealList
import com.telravo.app.api.model.GroupBuyMerchantStoreList
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull

// Merchant qualification, category, dashboard, deal and store requests.
//
// Request helpers declared with the class's other members:
//   private suspend fun getJson(path: String, param: Map<String, String> = ...): ApiResponse
//   private suspend fun postJson(path: String, data: Map<String, Any> = ...): ApiResponse
//   private suspend fun putJson(path: String, data: Map<String, Any>): ApiResponse
//   private suspend fun deleteJson(path: String): ApiResponse
class GroupBuyMerchantApi {

    suspend fun submitQualification(
        licenseUrl: String,
        licenseExpireDate: String,
        industryLicenseUrls: List<String>,
    ): GroupBuyMerchantApplyData? {
        val resp = postJson(
            "/qualification",
            mapOf(
                "license_url" to licenseUrl,
                "license_expire_date" to licenseExpireDate,
                "industry_license_urls" to industryLicenseUrls,
            ),
        )
        val data = resp.dataElement()
        // A JSON null data field returns null rather than being decoded, so callers must handle a
        // missing application result.
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantApplyData.serializer(), data)
    }

    suspend fun getCategories(): List<GroupBuyMerchantCategoryNode> {
        val resp = getJson("/categories")
        val data = resp.dataElement()
        // Null data gives an empty list. The categories are unwrapped from the list wrapper.
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantCategoryList.serializer(), data)
        return typed?.list ?: emptyList()
    }

    suspend fun getDashboard(): GroupBuyMerchantDashboard? {
        val resp = getJson("/dashboard/overview")
        val data = resp.dataElement()
        if (data is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDashboard.serializer(), data)
    }

    suspend fun listDeals(
        keyword: String? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): GroupBuyMerchantDealList {
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        // A null or blank keyword leaves the parameter out, so it never filters the list. Any
        // other keyword is trimmed first, so "  tea " is sent as "tea".
        keyword?.takeIf(String::isNotBlank)?.let { params["keyword"] = it.trim() }
        status?.let { params["status"] = it.toString() }
        val resp = getJson("/deals", params)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealList.serializer(), data)
        // Null data gives a default list object instead of null, so callers need no null check.
        return typed ?: GroupBuyMerchantDealList()
    }

    suspend fun getDeal(dealId: String): GroupBuyMerchantDeal? {
        val resp = getJson("/deals/$dealId")
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealDetail.serializer(), data)
        // The response wraps the deal in a detail object. Only the inner deal is returned, and it
        // is null when data is null.
        return typed?.deal
    }

    suspend fun createDeal(payload: Map<String, Any>): GroupBuyMerchantDealCreated {
        val resp = postJson("/deals", payload)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantDealCreated.serializer(), data)
        // Null data gives a default created object. Callers can't tell this apart from an empty
        // server reply.
        return typed ?: GroupBuyMerchantDealCreated()
    }

    suspend fun updateDeal(dealId: String, payload: Map<String, Any>) {
        putJson("/deals/$dealId", payload)
    }

    suspend fun deleteDeal(dealId: String) {
        deleteJson("/deals/$dealId")
    }

    /**
     * The response is discarded; the same holds for the other action calls below.
     */
    suspend fun submitDeal(dealId: String) {
        postJson("/deals/$dealId/submit")
    }

    suspend fun onShelfDeal(dealId: String) {
        postJson("/deals/$dealId/on-shelf")
    }

    suspend fun offShelfDeal(dealId: String) {
        postJson("/deals/$dealId/off-shelf")
    }

    suspend fun setDealSkuStock(dealId: String, skuId: String, stock: Int) {
        // Negative stock is sent as 0, for example -3 becomes 0. Only the lower bound is clamped.
        putJson("/deals/$dealId/sku/$skuId/stock", mapOf("stock" to stock.coerceAtLeast(0)))
    }

    /**
     * Both prices are whole cents and are sent unchecked, with no clamping or ordering enforced.
     */
    suspend fun setDealSkuPrice(dealId: String, skuId: String, salePriceCents: Long, originalPriceCents: Long) {
        putJson(
            "/deals/$dealId/sku/$skuId/price",
            mapOf(
                "sale_price_cents" to salePriceCents,
                "original_price_cents" to originalPriceCents,
            ),
        )
    }

    suspend fun listStores(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 50,
    ): GroupBuyMerchantStoreList {
        val params = mutableMapOf<String, String>(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
        )
        // Same keyword rule as in listDeals: blank is left out, and anything else is trimmed.
        keyword?.takeIf(String::isNotBlank)?.let { params["keyword"] = it.trim() }
        val resp = getJson("/stores", params)
        val data = resp.dataElement()
        val typed = if (data is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(GroupBuyMerchantStoreList.serializer(), data)
        return typed ?: GroupBuyMerchantStoreList()
    }
}
