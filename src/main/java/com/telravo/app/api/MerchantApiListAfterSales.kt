/*
 * Fetches after-sales records from "/after-sales" with the caller's params and decodes the
 * response's data element into a page. A JSON null data element yields a default-constructed page
 * instead.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantAfterSalePage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listAfterSales(params: Map<String, String>): MerchantAfterSalePage {
    val response = getJson("/after-sales", params)
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantAfterSalePage.serializer(), it) }
        ?: MerchantAfterSalePage()
}
