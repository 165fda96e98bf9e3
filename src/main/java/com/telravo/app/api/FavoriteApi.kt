/*
 * Wraps the favorites endpoints under one path prefix, sending every HTTP call through
 * ToolsRequest and forwarding the showError flag unchanged. Create and update build the same
 * sparse body from a FavoriteCreateRequest. The list call reads the array from either a "data" or
 * a "rows" key. The detail call decodes the response's data element.
 */
package com.telravo.app.api

import com.telravo.app.api.model.FavoriteCreateRequest
import com.telravo.app.api.model.FavoriteItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonArray

/**
 * 收藏相关 API
 */
object FavoriteApi {

    private const val PREFIX = "/mine/favorites"

    /**
     * Prints only when AppConfig.App.debug is on; nothing is shown to the user.
     */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("🟢 [FavoriteApi] $msg")
        }
    }

    /**
     * 新建收藏
     */
    internal suspend fun create(req: FavoriteCreateRequest, showError: Boolean = true): ApiResponse {
        // "type" is always sent; every other field is left out when it is an empty string or an
        // empty list, so content "" never reaches the server.
        val body = buildMap<String, Any> {
            put("type", req.type)
            if (req.content.isNotEmpty()) put("content", req.content)
            if (req.urls.isNotEmpty()) put("urls", req.urls)
            if (req.url.isNotEmpty()) put("url", req.url)
            if (req.title.isNotEmpty()) put("title", req.title)
            if (req.desc.isNotEmpty()) put("desc", req.desc)
            if (req.sourceMsgId.isNotEmpty()) put("source_msg_id", req.sourceMsgId)
        }

        return ToolsRequest.post(PREFIX, body, showError)
    }

    /**
     * 获取收藏列表
     * @param type 类型过滤，null 或空白表示全部
     */
    suspend fun getList(type: String? = null, showError: Boolean = true): List<FavoriteItem> {
        // A null or blank filter such as "  " sends no query parameters, which lists every type.
        val params = if (type.isNullOrBlank()) null else mapOf("type" to type)
        val response = ToolsRequest.get(PREFIX, params, showError)

        // 解析数据
        val arr = when {
            // "data" is checked before "rows", so it wins when both are arrays. If neither key
            // holds an array, the call returns an empty list.
            response.jsonObj.containsKey("data") && response.jsonObj["data"] is JsonArray ->
                response.jsonObj["data"]!!.jsonArray
            response.jsonObj.containsKey("rows") && response.jsonObj["rows"] is JsonArray ->
                response.jsonObj["rows"]!!.jsonArray
            else -> return emptyList()
        }

        // An element that fails to decode is skipped, so the rest of the list is still returned.
        return arr.mapNotNull { element ->
            try {
                response.jsonParser.decodeFromJsonElement(FavoriteItem.serializer(), element)
            } catch (e: Exception) {
                showToast("Failed to decode favorite: ${e.message}")
                null
            }
        }
    }

    /**
     * 获取收藏详情
     */
    suspend fun getDetail(id: Long, showError: Boolean = true): FavoriteItem? {
        val response = ToolsRequest.get(url = "$PREFIX/$id", showError = showError)

        val element = response.dataElement()
        // A JSON null data element means there is no such item. Any other element that fails to
        // decode throws to the caller.
        if (element is JsonNull) return null

        return response.jsonParser.decodeFromJsonElement(FavoriteItem.serializer(), element)
    }

    /**
     * 修改收藏
     */
    internal suspend fun update(id: Long, req: FavoriteCreateRequest, showError: Boolean = true): ApiResponse {
        // This must stay in step with create, so that a field dropped here is also dropped there.
        val body = buildMap<String, Any> {
            put("type", req.type)
            if (req.content.isNotEmpty()) put("content", req.content)
            if (req.urls.isNotEmpty()) put("urls", req.urls)
            if (req.url.isNotEmpty()) put("url", req.url)
            if (req.title.isNotEmpty()) put("title", req.title)
            if (req.desc.isNotEmpty()) put("desc", req.desc)
            if (req.sourceMsgId.isNotEmpty()) put("source_msg_id", req.sourceMsgId)
        }

        // The id goes into the path, so id 42 becomes /mine/favorites/42.
        return ToolsRequest.put("$PREFIX/$id", body, showError)
    }

    /**
     * 删除收藏
     */
    internal suspend fun delete(id: Long, showError: Boolean = true): ApiResponse {
        return ToolsRequest.delete(url = "$PREFIX/$id", showError = showError)
    }
}
