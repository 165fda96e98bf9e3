/*
 * Fetches card batches from "/cards/batches" with the caller's params and returns only the list
 * inside the decoded page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantCardBatch
import com.telravo.app.api.model.MerchantCardBatchPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listCardBatches(params: Map<String, String>): List<MerchantCardBatch> {
    val response = getJson("/cards/batches", params)
    val page = response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantCardBatchPage.serializer(), it) }
    // If the data element is JSON null or the page's list is null, the result is an empty list.
    return page?.list.orEmpty()
}
