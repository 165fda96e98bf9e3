package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyProviderApplyData
import com.telravo.app.api.model.GroupBuyProviderBindAppResult
import com.telravo.app.api.model.GroupBuyProviderDashboard
import com.telravo.app.api.model.GroupBuyProviderNotice
import com.telravo.app.api.model.GroupBuyProviderNoticeList
import com.telravo.app.api.model.GroupBuyProviderRegionBusiness
import com.telravo.app.api.model.GroupBuyProviderTrend
import com.telravo.app.api.model.GroupBuyRegionQuota
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.JsonNull

// This file is an excerpt of GroupBuyProviderApi. It holds the requests for region quota and
// checks, region and apply details, app binding, the dashboard, the trend and the notice list.
// Members declared in other parts:
//   private suspend fun getJson(path: String, param: Map<String, String>?, withToken: Boolean): ApiResponse
//     (param and withToken have default values)
//   private suspend fun postJson(path: String, data: Map<String, Any>): ApiResponse
//   suspend fun listMerchants(keyword: String? = null, auditStatus: Int? = null, districtCode: String? = null,
//                             page: Int = 1, pageSize: Int = 15): GroupBuyProviderMerchantList
object GroupBuyProviderApi {

    /** 查询某区域下团购名额，不带 token 请求。 */
    suspend fun getRegionQuota(regionCode: String): GroupBuyRegionQuota? {
        // Passing false for withToken sends this request without a token, unlike the other getJson
        // calls here, which use the default.
        val response = getJson("/regions/quota", mapOf("region_code" to regionCode), false)
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyRegionQuota.serializer(), element)
    }

    /** `/regions/check` —— 校验区域，data 为空时返回 null。 */
    suspend fun checkRegion(regionCode: String): GroupBuyRegionQuota? {
        val response = getJson("/regions/check", mapOf("region_code" to regionCode))
        val element = response.dataElement()
        // Null data means there is no region to check, and the result is null rather than a decode
        // of JsonNull.
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyRegionQuota.serializer(), element)
    }

    /** 当前服务商负责区域。 */
    suspend fun getRegion(): GroupBuyProviderRegionBusiness? {
        val response = getJson("/region")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderRegionBusiness.serializer(), element)
    }

    suspend fun getApply(): GroupBuyProviderApplyData? {
        val response = getJson("/apply")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderApplyData.serializer(), element)
    }

    suspend fun submitApply(payload: Map<String, Any>) {
        // The response body is not read; callers get nothing back.
        postJson("/apply", payload)
    }

    /** `POST /profile/bind-app`，data 为空时返回默认结果。 */
    suspend fun bindApp(mobile: String, smsCode: String): GroupBuyProviderBindAppResult {
        // Mobile and SMS code are trimmed before posting, so surrounding spaces from input never
        // reach the server.
        val response = postJson("/profile/bind-app", mapOf("mobile" to mobile.trim(), "sms_code" to smsCode.trim()))
        // When the data is null, a default result is returned instead of null, so callers always
        // get an object.
        return response.dataElement().let { element ->
            if (element is JsonNull) GroupBuyProviderBindAppResult()
            else response.jsonParser.decodeFromJsonElement(GroupBuyProviderBindAppResult.serializer(), element)
                    ?: GroupBuyProviderBindAppResult()
        }
    }

    suspend fun getDashboard(): GroupBuyProviderDashboard? {
        val response = getJson("/dashboard/overview")
        val element = response.dataElement()
        if (element is JsonNull) return null
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderDashboard.serializer(), element)
    }

    suspend fun getTrend(days: Int = 30): GroupBuyProviderTrend {
        // Query params are strings, so days is sent as text, e.g. 30 becomes "30".
        val response = getJson("/dashboard/trend", mapOf("days" to "$days"))
        val element = response.dataElement()
        // When the data is null, the result still carries the requested days, so callers can tell
        // which range came back empty.
        if (element is JsonNull) return GroupBuyProviderTrend(days = days)
        return response.jsonParser.decodeFromJsonElement(GroupBuyProviderTrend.serializer(), element)
    }

    suspend fun listNotices(): List<GroupBuyProviderNotice> {
        val response = getJson("/notices")
        val element = response.dataElement()
        if (element is JsonNull) return emptyList()
        val wrapper = response.jsonParser.decodeFromJsonElement(GroupBuyProviderNoticeList.serializer(), element)
        // A null list inside the wrapper becomes an empty list, as does null data above.
        return wrapper.list ?: emptyList()
    }

}
