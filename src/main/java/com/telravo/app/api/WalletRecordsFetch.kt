/*
 * Requests the merchant's wallet records with params sent as GET query parameters, and decodes the
 * data element into one page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantWalletRecordPage
import kotlinx.serialization.json.JsonNull

/**
 * 商家钱包流水：/wallet/records（GET query 参数）。
 *
 * data 为 null 时返回空的 [MerchantWalletRecordPage]。
 */
suspend fun MerchantApi.listWalletRecords(
    params: Map<String, String>
): MerchantWalletRecordPage {
    val response = getJson("/wallet/records", params)
    val result = response.dataElement()
    // JSON null data yields a default-constructed empty page rather than null.
    return result.takeUnless { it is JsonNull }?.let {
        response.jsonParser.decodeFromJsonElement(MerchantWalletRecordPage.serializer(), it)
    } ?: MerchantWalletRecordPage()
}
