/*
 * Fetches goods from "/goods" with the caller's params and decodes the data element into a page.
 * JSON null falls back to a default-constructed page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantGoodsPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listGoods(params: Map<String, String>): MerchantGoodsPage {
    val response = getJson("/goods", params)
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantGoodsPage.serializer(), it) }
        ?: MerchantGoodsPage()
}
