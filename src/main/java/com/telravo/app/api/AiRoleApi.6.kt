package com.telravo.app.api

import com.telravo.app.api.model.AiRoleChatMessage
import com.telravo.app.api.model.AiRoleComment
import com.telravo.app.api.model.AiRoleCommentPage
import com.telravo.app.api.model.AiRoleInteractResult
import com.telravo.app.api.model.aiRoleChatErrorText
import com.telravo.app.api.model.aiRoleCommentErrorText
import com.telravo.app.api.model.aiRoleLikeErrorText
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object AiRoleApi {

    /** 私有聊天 SSE：异常到错误文案的映射 */
    fun streamErrorText(e: Throwable): String {
        return if (e is ApiException) {
            aiRoleChatErrorText(e.code, e.serverMessage)
        } else {
            // Non-API failures, such as network errors, use code -1 with an empty server message.
            aiRoleChatErrorText(-1, "")
        }
    }

    /**
     * 拉取与当前角色的私聊历史。
     *
     * [roleId] 为空或接口失败时返回空列表。分页：
     * - [beforeId]：>0 时仅查更早消息；<=0 时不传
     * - [pageSize]：默认 30
     *
     * 返回（消息列表, total）。
     */
    suspend fun getChatHistory(
        roleId: String,
        beforeId: Long = 0L,
        pageSize: Int = 30,
    ): Pair<List<AiRoleChatMessage>, Long> {
        if (roleId.isBlank()) return Pair(emptyList(), 0L)
        // Only ApiException is caught here. Any other failure, including data that is not a JSON
        // object, reaches the caller.
        return try {
            val params = buildMap {
                put("role_id", roleId)
                put("page_size", pageSize.toString())
                // before_id is sent only when positive, so the default 0 fetches the newest page.
                if (beforeId > 0) put("before_id", beforeId.toString())
            }
            val response = ToolsRequest.get("/ai/role/chat/history", params, false)
            val data = response.dataElement().jsonObject
            // A single item that fails to decode empties the whole list, while total is still
            // read.
            val list = (data["list"] as? JsonArray)?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleChatMessage>(it) } }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            Pair(list, total)
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] chat/history 失败 role=$roleId code=${e.code} msg=${e.serverMessage}")
            }
            Pair(emptyList(), 0L)
        }
    }

    /**
     * 清除与当前角色的私聊记录。
     * 返回 true 表示接口成功，false 表示失败（由调用方提示）。
     */
    suspend fun clearChat(roleId: String): Boolean {
        if (roleId.isBlank()) return false
        return try {
            ToolsRequest.post("/ai/role/chat/clear", mapOf("role_id" to roleId), false)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] chat/clear 失败 role=$roleId: ${e.message}")
            }
            false
        }
    }

    // ---------------- 角色点赞 ----------------

    /**
     * 点赞 / 取消点赞角色。
     * 接口未返回 is_liked 时按请求的 [like] 作为点赞状态。
     */
    suspend fun setRoleLike(roleId: String, like: Boolean): AiRoleInteractResult {
        if (roleId.isBlank()) return AiRoleInteractResult(success = false, code = 400, message = "角色不存在")
        return try {
            val path = if (like) "/ai/role/like" else "/ai/role/unlike"
            val response = ToolsRequest.post(path, mapOf("role_id" to roleId), false)
            val data = response.dataElement().jsonObject
            AiRoleInteractResult(
                success = true,
                likeCount = data["like_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                isLiked = data["is_liked"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: like,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 点赞失败 role=$roleId like=$like code=${e.code} msg=${e.serverMessage}")
            }
            AiRoleInteractResult(success = false, code = e.code, message = aiRoleLikeErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            // Unexpected errors are logged in every build, not only in debug.
            AppLogger.e("AiRoleApi", "点赞异常 role=$roleId: ${e.message}", e)
            AiRoleInteractResult(success = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    // ---------------- 角色评论 ----------------

    /**
     * 拉取角色评论列表。
     * - 分页：每页 15 条
     */
    suspend fun getComments(roleId: String, page: Int = 1): AiRoleCommentPage {
        if (roleId.isBlank()) return AiRoleCommentPage(success = false, code = 400)
        return try {
            val params = mapOf(
                "role_id" to roleId,
                "page" to page.toString(),
                "page_size" to "15",
            )
            val response = ToolsRequest.get("/ai/role/comment/list", params, false)
            // Data that is not a JSON object counts as a successful, empty last page rather than
            // an error.
            val data = response.dataElement() as? JsonObject
                ?: return AiRoleCommentPage(success = true, list = emptyList(), hasMore = false, total = 0L)
            val list = (data["list"] as? JsonArray)?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleComment>(it) } }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // Page numbers start at 1, so this counts rows already served: page 2 with total 31
            // gives 30 < 31 (more), with total 30 gives false. toLong keeps page * 15 from
            // overflowing Int.
            val hasMore = (page.toLong() * 15) < total
            AiRoleCommentPage(success = true, list = list, hasMore = hasMore, total = total)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 评论列表失败 role=$roleId page=$page code=${e.code}")
            }
            AiRoleCommentPage(success = false, code = e.code, message = aiRoleCommentErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "评论列表异常 role=$roleId: ${e.message}", e)
            AiRoleCommentPage(success = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

}
