package com.telravo.app.api

import com.telravo.app.api.model.AiRoleCommentLikeResult
import com.telravo.app.api.model.AiRoleWriteResult
import com.telravo.app.api.model.aiRoleCommentErrorText
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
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
    /** 点赞/取消点赞一条评论。 */
    suspend fun setCommentLike(commentId: String, like: Boolean): AiRoleCommentLikeResult {
        // A blank id is rejected locally with code 400, and no request is sent.
        if (commentId.isBlank()) return AiRoleCommentLikeResult(success = false, code = 400)
        return try {
            val route = if (like) "like" else "unlike"
            val resp = ToolsRequest.post(
                path = "/ai/role/comment/$route",
                body = mapOf("comment_id" to commentId),
                false,
            )
            val data = resp.dataElement().jsonObject
            // like_count falls back to 0 when it is missing or not an integer.
            val likeCount = data["like_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            // 服务端若回 is_liked 以其为准；否则按 like 入参推断
            val isLiked = data["is_liked"]?.jsonPrimitive?.content
                ?.toBooleanStrictOrNull() ?: like
            AiRoleCommentLikeResult(success = true, likeCount = likeCount, isLiked = isLiked)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine actually stops instead of turning into a
            // failure result. This catch must stay before the generic Exception catch.
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println(
                "🟡 [AiRoleApi] 点赞评论失败 comment=$commentId like=$like " +
                    "code=${e.code}",
            )
            AiRoleCommentLikeResult(success = false, code = e.code, errorMessage = aiRoleCommentErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "点赞评论异常 comment=$commentId: ${e.message}", e)
            // Code -1 marks failures that are not API errors, such as network or parse failures.
            AiRoleCommentLikeResult(success = false, code = -1, errorMessage = "网络异常，请稍后重试")
        }
    }

    /** 写操作共用：POST /ai/role/{op}，成功时由 onSuccess 解析 data 对象。 */
    private suspend inline fun write(
        op: String,
        body: Map<String, Any?>,
        noinline onSuccess: (JsonObject) -> AiRoleWriteResult = { AiRoleWriteResult(true) },
    ): AiRoleWriteResult = try {
        val resp = ToolsRequest.post(path = "/ai/role/$op", body = body, false)
        // A non-success response that did not throw passes the server code and msg through
        // unchanged, even if msg is blank.
        if (resp.isSuccess) onSuccess(resp.dataElement().jsonObject)
        else AiRoleWriteResult(false, code = resp.code, errorMessage = resp.msg)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        if (AppConfig.App.debug) println("🟡 [AiRoleApi] $op 失败 code=${e.code} msg=${e.serverMessage}")
        AiRoleWriteResult(false, code = e.code, errorMessage = e.serverMessage.ifBlank { "操作失败，请稍后重试" })
    } catch (e: Exception) {
        AppLogger.e("AiRoleApi", "$op 异常: ${e.message}", e)
        AiRoleWriteResult(false, code = -1, errorMessage = "网络异常，请稍后重试")
    }

    /** 解析分页响应：取 data.list（数组）+ data.total；列表任一项解析失败则整体为空。 */
    private inline fun <reified T> parsePageList(
        resp: ApiResponse,
        page: Int,
        pageSize: Int,
    ): Pair<List<T>, Boolean> {
        // If data is not an object, the result is an empty list and no further pages.
        val data = resp.dataElement() as? JsonObject ?: return emptyList<T>() to false
        // A single undecodable item empties the whole list, but hasMore still follows total. A
        // page can therefore come back empty while hasMore is true.
        val items = (data["list"] as? JsonArray)
            ?.let { list -> runCatching { list.map { json.decodeFromJsonElement<T>(it) } }.getOrElse { emptyList() } }
            .orEmpty()
        val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
        // Widened to Long so page * pageSize cannot overflow Int. For example, page 2 with size 20
        // and total 45 gives 40 < 45, so there are more pages; page 3 gives 60, so there are none.
        val hasMore = page.toLong() * pageSize < total
        return items to hasMore
    }

    /**
     * 与 [parsePageList] 同解析但额外返回 `total`。
     * 三元组 `(列表, 是否还有更多, 总数)`；与 parsePageList 无行为偏差。
     */
    @Suppress("unused")
    private inline fun <reified T> parsePageListWithTotal(
        resp: ApiResponse,
        page: Int,
        pageSize: Int,
    ): Triple<List<T>, Boolean, Long> {
        val data = resp.dataElement() as? JsonObject ?: return Triple(emptyList<T>(), false, 0L)
        val items = (data["list"] as? JsonArray)
            ?.let { list -> runCatching { list.map { json.decodeFromJsonElement<T>(it) } }.getOrElse { emptyList() } }
            .orEmpty()
        val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
        val hasMore = page.toLong() * pageSize < total
        return Triple(items, hasMore, total)
    }

    /** 生成结果内部结构。 */
    private sealed interface GenOutcome {
        data class Ok(val data: JsonObject) : GenOutcome
        data class Failed(val code: Int, val message: String) : GenOutcome
    }
}
