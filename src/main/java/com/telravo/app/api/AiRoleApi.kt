package com.telravo.app.api

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object AiRoleApi {

    private const val PREFIX = "/ai/role"

    private const val TAG = "AiRoleApi"

    const val SORT_HOT: String = "hot"
    const val SORT_NEW: String = "new"

    const val PAGE_SIZE: Int = 15

    /** 个人空间作品列表单页条数 */
    const val ASSET_PAGE_SIZE: Int = 30

    /** ASR 语音识别 HTTP 请求超时（毫秒），60s */
    const val VOICE_ASR_TIMEOUT_MS: Long = 60_000L

    /** AIGC 生图 HTTP 请求超时（毫秒），120s */
    const val GEN_IMAGE_TIMEOUT_MS: Long = 120_000L

    /** 角色聊天 HTTP 请求超时（毫秒） */
    const val CHAT_TIMEOUT_MS: Long = 45_000L

    /** 单页拉取的历史消息条数 */
    const val CHAT_PAGE_SIZE: Int = 30

    // 宽松解析：忽略未知字段，非法值回退默认值
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        // Nulls or invalid values for fields that have defaults are replaced by those defaults
        // instead of failing the decode.
        coerceInputValues = true
    }

    /** 广场列表：hot / new 排序，对应 API: GET /ai/role/plaza。 */
    suspend fun getPlaza(
        page: Int = 1,
        pageSize: Int = PAGE_SIZE,
        sort: String = SORT_HOT
    ): Pair<List<AiRoleCard>, Boolean> {
        // Only ApiException is turned into an empty result. Any other exception reaches the
        // caller.
        return try {
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString(), "sort" to sort)
            val apiResponse = ToolsRequest.get("$PREFIX/plaza", params, false)
            // A data field that is absent or not an object yields an empty page with no more
            // pages, without raising an error.
            val dataElem = apiResponse.dataElement() as? JsonObject ?: return Pair(emptyList(), false)
            val listElem = dataElem["list"] as? JsonArray
            // A single item that fails to decode makes the whole page come back empty, not just
            // that item.
            val items = listElem?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleCard>(it) } }.getOrElse { emptyList() }
            } ?: emptyList()
            // A missing or non-numeric total counts as 0, which reports no further pages.
            val total = dataElem["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // More pages exist while items requested so far fall short of total, e.g. page 2 × 15
            // = 30 < 31 gives true. The Long multiply keeps large page numbers from overflowing
            // Int.
            Pair(items, page.toLong() * pageSize < total)
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 广场列表失败 code=${e.code} msg=${e.serverMessage}")
            }
            Pair(emptyList(), false)
        }
    }

    /** 我的作品，对应 API: GET /ai/role/mine。 */
    suspend fun getMine(
        page: Int = 1,
        pageSize: Int = PAGE_SIZE
    ): Pair<List<AiRoleCard>, Boolean> {
        return try {
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
            val apiResponse = ToolsRequest.get("$PREFIX/mine", params, false)
            val dataElem = apiResponse.dataElement() as? JsonObject ?: return Pair(emptyList(), false)
            val listElem = dataElem["list"] as? JsonArray
            val items = listElem?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleCard>(it) } }.getOrElse { emptyList() }
            } ?: emptyList()
            val total = dataElem["total"]?.jsonPrimitive?.longOrNull ?: 0L
            Pair(items, page.toLong() * pageSize < total)
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 我的作品失败 code=${e.code} msg=${e.serverMessage}")
            }
            Pair(emptyList(), false)
        }
    }

    /** 按作者拉取作品，对应 API: GET /ai/role/by_author。 */
    suspend fun getByAuthor(
        userId: String,
        page: Int = 1,
        pageSize: Int = PAGE_SIZE
    ): Triple<List<AiRoleCard>, Boolean, Long> {
        // A blank id returns an empty result without sending a request.
        if (userId.isBlank()) return Triple(emptyList(), false, 0L)
        return try {
            val params = mapOf("user_id" to userId, "page" to page.toString(), "page_size" to pageSize.toString())
            val apiResponse = ToolsRequest.get("$PREFIX/by_author", params, false)
            val dataElem = apiResponse.dataElement() as? JsonObject ?: return Triple(emptyList(), false, 0L)
            val listElem = dataElem["list"] as? JsonArray
            val items = listElem?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleCard>(it) } }.getOrElse { emptyList() }
            } ?: emptyList()
            val total = dataElem["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // The third value is the server total, or 0 when it is missing or the call fails.
            Triple(items, page.toLong() * pageSize < total, total)
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 作者作品失败 author=$userId code=${e.code} msg=${e.serverMessage}")
            }
            Triple(emptyList(), false, 0L)
        }
    }

}
