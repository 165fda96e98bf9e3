/*
 * Wraps the emoji endpoints under one shared path prefix. Home data is fetched through
 * ToolsRequest and decoded into EmojiHomeResponse, while adding and deleting favorites return the
 * raw ApiResponse after logging its message in debug builds.
 */
package com.telravo.app.api

import com.telravo.app.api.model.EmojiHomeResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull

/** 表情相关接口 */
object EmojiApi {

    private const val PREFIX = "/emoji"

    /** 调试模式下打印接口反馈 */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("🟢 [EmojiApi] $msg")
        }
    }

    // ===== 首页 =====

    /** GET /emoji/home 首页数据 */
    suspend fun home(showError: Boolean = true): EmojiHomeResponse {
        val resp = ToolsRequest.get("$PREFIX/home", showError = showError)
        // A JsonNull data field yields a default EmojiHomeResponse rather than being decoded.
        return resp.dataElement().takeIf { it !is JsonNull }
            ?.let { resp.jsonParser.decodeFromJsonElement(EmojiHomeResponse.serializer(), it) }
            ?: EmojiHomeResponse()
    }

    // ===== 收藏 =====

    /**
     * POST /emoji/favorites 收藏表情（传 name、url、file_type）
     */
    internal suspend fun addFavorite(
        name: String,
        url: String,
        fileType: String,
        showError: Boolean = true
    ): ApiResponse {
        val body = mapOf("name" to name, "url" to url, "file_type" to fileType)
        val resp = ToolsRequest.post("$PREFIX/favorites", data = body, showError = showError)
        // A blank server msg is replaced by a fixed success text before logging, and the response
        // itself is returned unchanged.
        showToast(resp.msg.ifBlank { "表情收藏成功" })
        return resp
    }

    /** DELETE /emoji/favorites/{id} 取消收藏 */
    internal suspend fun deleteFavorite(id: Long, showError: Boolean = false): ApiResponse {
        // Unlike addFavorite, errors are not shown by default here.
        val resp = ToolsRequest.delete("$PREFIX/favorites/$id", showError = showError)
        showToast(resp.msg.ifBlank { "已删除" })
        return resp
    }
}
