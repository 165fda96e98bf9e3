/*
 * Requests withdrawal records with params sent as GET query parameters, and decodes the data
 * element into one page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantWithdrawPage
import kotlinx.serialization.json.JsonNull

/**
 * 提现记录：/withdraws（GET query 参数）
 *
 * data 为 null 时返回空的 [MerchantWithdrawPage]。
 */
suspend fun MerchantApi.listWithdraws(
    params: Map<String, String>
): MerchantWithdrawPage {
    val response = getJson("/withdraws", params)
    val result = response.dataElement()
    // JSON null data yields a default-constructed empty page instead of an error.
    return result.takeUnless { it is JsonNull }?.let {
        response.jsonParser.decodeFromJsonElement(MerchantWithdrawPage.serializer(), it)
    } ?: MerchantWithdrawPage()
}
