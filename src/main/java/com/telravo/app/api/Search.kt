/*
 * Runs a paged group-buy search: builds a string parameter map, adds the city and category filters
 * through GroupBuyApi.addIfNotEmpty, issues a GET, then decodes the data into
 * GroupBuySearchResult.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuySearchResult
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

suspend fun search(
  keyword: String,
  type: String = "coupon",
  cityCode: String? = null,
  categoryId: String? = null,
  page: Int = 1,
  pageSize: Int = 20,
  showError: Boolean = true,
): GroupBuySearchResult {
  val params = mutableMapOf(
    "keyword" to keyword,
    "type" to type,
  )
  GroupBuyApi.addIfNotEmpty(params, "city_code", cityCode)
  GroupBuyApi.addIfNotEmpty(params, "category_id", categoryId)
  // The map's values are Strings, so page and size are converted; with defaults this sends page
  // "1" and page_size "20".
  params["page"] = page.toString()
  params["page_size"] = pageSize.toString()

  val resp = ToolsRequest.get(
    url = "/groupbuy/search",
    param = params,
    showError = showError,
  )
  // A JSON null payload falls back to an empty result.
  val element = resp.dataElement()
  val result = if (element is JsonNull) {
    null
  } else {
    // The response's own jsonParser decodes; a decoding failure is not caught here.
    resp.jsonParser.decodeFromJsonElement<GroupBuySearchResult>(element)
  }
  return result ?: GroupBuySearchResult()
}
