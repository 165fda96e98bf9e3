package com.telravo.app.api

import com.telravo.app.api.model.AiRoleComment
import com.telravo.app.api.model.AiRoleCommentCreateResult
import com.telravo.app.api.model.AiRoleCommentDeleteResult
import com.telravo.app.api.model.AiRoleCommentPage
import com.telravo.app.api.model.aiRoleCommentErrorText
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

// ── AI 虚拟角色评论 ──────────────────────────────────────────────────────────
//   GET  /ai/role/comment/replies
//   POST /ai/role/comment/create
//   POST /ai/role/comment/delete
//   ApiException 走 aiRoleCommentErrorText，其他异常统一返回网络异常文案。

object AiRoleApi {

    /** 拉取评论的回复分页，page_size 固定 15。 */
    suspend fun getCommentReplies(commentId: String, page: Int = 1): AiRoleCommentPage {
        // "0" counts as no comment and returns 400 without sending a request.
        if (commentId.isBlank() || commentId == "0") {
            return AiRoleCommentPage(ok = false, code = 400)
        }
        return try {
            val resp = ToolsRequest.get(
                "/ai/role/comment/replies",
                mapOf(
                    "comment_id" to commentId,
                    "page" to page.toString(),
                    "page_size" to "15",
                ),
                false,
            )
            val data = resp.dataElement() as? JsonObject
            var list: List<AiRoleComment> = emptyList()
            var total = 0L
            if (data != null) {
                (data["list"] as? JsonArray)?.let { arr ->
                    list = runCatching { arr.map { json.decodeFromJsonElement<AiRoleComment>(it) } }
                        .getOrDefault(emptyList())
                }
                total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            }
            // Compares in Long to match total. With page 2 and total 31, 30 < 31 gives true; with
            // total 30 it gives false. A missing data object always means no more pages.
            val hasMore = data != null && page * 15L < total
            AiRoleCommentPage(ok = true, comments = list, hasMore = hasMore, total = total)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 回复列表失败 comment=$commentId page=$page code=${e.code}")
            }
            AiRoleCommentPage(
                ok = false,
                code = e.code,
                message = aiRoleCommentErrorText(e.code, e.serverMessage),
            )
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "回复列表异常 comment=$commentId: ${e.message}", e)
            // -1 marks failures that did not come from the API, so there is no server message to
            // map.
            AiRoleCommentPage(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    /**
     * 创建评论。parentId 为空或 "0" 时发一级评论，否则作为回复提交 parent_id。
     * 成功时返回解析出的评论与最新的 comment_count。
     */
    suspend fun createComment(
        roleId: String,
        content: String,
        parentId: String? = null,
    ): AiRoleCommentCreateResult {
        if (roleId.isBlank()) return AiRoleCommentCreateResult(ok = false, code = 400, message = "角色不存在")
        return try {
            val form = mutableMapOf(
                "role_id" to roleId,
                "content" to content,
            )
            // Blank or "0" posts a top-level comment, so parent_id is left out of the form
            // entirely.
            if (!parentId.isNullOrBlank() && parentId != "0") {
                form["parent_id"] = parentId
            }
            val resp = ToolsRequest.post("/ai/role/comment/create", form, false)
            // A data value that is not an object throws here and lands in the generic catch, so
            // the caller sees code -1 rather than a parse error.
            val data = resp.dataElement().jsonObject
            // Reading content accepts both 12 and "12". A missing or non-numeric count becomes 0,
            // which callers cannot tell apart from a real zero.
            val newCount = data["comment_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            // A comment that is missing or fails to decode leaves comment null while ok stays
            // true, so only the count may be usable.
            val comment = data["comment"]?.let {
                runCatching { json.decodeFromJsonElement<AiRoleComment>(it) }.getOrNull()
            }
            AiRoleCommentCreateResult(ok = true, comment = comment, commentCount = newCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 发评论失败 role=$roleId parent=$parentId code=${e.code} msg=${e.serverMessage}")
            }
            AiRoleCommentCreateResult(
                ok = false,
                code = e.code,
                message = aiRoleCommentErrorText(e.code, e.serverMessage),
            )
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "发评论异常 role=$roleId: ${e.message}", e)
            AiRoleCommentCreateResult(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    /** 删除评论，返回最新的 comment_count。 */
    suspend fun deleteComment(commentId: String): AiRoleCommentDeleteResult {
        if (commentId.isBlank()) return AiRoleCommentDeleteResult(ok = false, code = 400)
        return try {
            val resp = ToolsRequest.post(
                "/ai/role/comment/delete",
                mapOf("comment_id" to commentId),
                false,
            )
            val newCount = resp.dataElement().jsonObject["comment_count"]
                ?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            AiRoleCommentDeleteResult(ok = true, commentCount = newCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 删评论失败 comment=$commentId code=${e.code} msg=${e.serverMessage}")
            }
            AiRoleCommentDeleteResult(
                ok = false,
                code = e.code,
                message = aiRoleCommentErrorText(e.code, e.serverMessage),
            )
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "删评论异常 comment=$commentId: ${e.message}", e)
            AiRoleCommentDeleteResult(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }
}
