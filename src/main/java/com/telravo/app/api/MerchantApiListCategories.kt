/*
 * Fetches categories from "/categories" without query params and returns just the decoded list.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantCategory
import com.telravo.app.api.model.MerchantCategoryList
import kotlinx.serialization.json.JsonNull

suspend fun MerchantApi.listCategories(): List<MerchantCategory> {
    val response = getJson("/categories")
    val page = response.dataElement()
        .takeIf { it !is JsonNull }
        ?.let { response.jsonParser.decodeFromJsonElement(MerchantCategoryList.serializer(), it) }
    // Both a JSON null data element and a null list become an empty list, so callers never receive
    // null.
    return page?.list.orEmpty()
}
