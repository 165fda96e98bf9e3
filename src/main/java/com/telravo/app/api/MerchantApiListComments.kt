/*
 * Fetches comments from "/comments" with the caller's params and decodes the data element into a
 * page. A JSON null element returns a default-constructed page.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantCommentPage
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listComments(params: Map<String, String>): MerchantCommentPage {
    val response = getJson("/comments", params)
    return response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantCommentPage.serializer(), it) }
        ?: MerchantCommentPage()
}
