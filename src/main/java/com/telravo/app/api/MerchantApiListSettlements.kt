/*
 * Fetches settlements from "/settlements" with the caller's params.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantSettlementPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listSettlements(params: Map<String, String>): MerchantSettlementPage {
    val response = getJson("/settlements", params)
    // The data element is decoded with the response's own JSON parser. If it is JSON null, a
    // default-constructed page is returned.
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantSettlementPage.serializer(), it) }
        ?: MerchantSettlementPage()
}
