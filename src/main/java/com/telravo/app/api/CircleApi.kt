/*
 * Wraps the circle HTTP endpoints on ToolsRequest. Paged reads build string query maps, pass the
 * response to parsePageList for items and total, then compute hasMore as page * pageSize < total.
 * Writes mostly return the raw ApiResponse so callers can check success. commentStatusOf,
 * isCommentPending, boostDeltaOf and boostHeatOf then read fields from the responses of
 * createComment and createBoost. toggleLike is the one write that checks success itself and
 * returns an updated copy of the post. The only shared state is the constants, the Json
 * configuration and the debug flag read by log.
 */
package com.telravo.app.api

import com.telravo.app.api.model.CircleBidPriceResponse
import com.telravo.app.api.model.CircleBidResult
import com.telravo.app.api.model.CircleBidStatusResponse
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

/**
 * 圈子 API
 */
object CircleApi {

    /**
     * Most paths are built from this prefix; followUser and unfollowUser write the same segment
     * out literally.
     */
    private const val PREFIX = "/circle"
    /**
     * Default page size for every paged call except getVideoFeed, which defaults to 10.
     */
    private const val PAGE_SIZE = 15

    /**
     * Used only for the data.list branch of parsePageList. With coerceInputValues, a null or
     * unknown enum value for a non-nullable field with a default falls back to that default, and
     * unknown keys are skipped.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * The message is a lambda, so the string is never built unless debug is on.
     */
    private fun log(tag: String, block: () -> String) {
        if (AppConfig.App.debug) println("🟢 [CircleApi/$tag] ${block()}")
    }

    // ── 动态帖子 ────────────────────────────────

    /** 解析分页列表：优先 data.list，否则回退到顶层 data / rows 数组；total 缺省为 0。 */
    private inline fun <reified T> parsePageList(resp: ApiResponse): Pair<List<T>, Long> {
        // The data element may be a JSON object or not; total is read only from the object,
        // even when the list comes from a top-level data or rows array.
        val dataPayload = resp.dataElement() as? JsonObject
        // Preferred shape is an object under data holding a list array; any other value here sends
        // parsing to the fallback branch.
        val listEl = dataPayload?.get("list")
        val list = if (listEl is JsonArray) {
            // Decoding errors on this branch are not caught and propagate to the calling API
            // method.
            listEl.map { json.decodeFromJsonElement(serializer<T>(), it) }
        } else {
            // Reads the top-level response object: either data is itself an array, or a sibling
            // rows array holds the items.
            val fallback = resp.jsonObj["data"] as? JsonArray
                ?: (resp.jsonObj["rows"] as? JsonArray)
            if (fallback == null) {
                emptyList()
            } else {
                // On the fallback path a single bad element empties the whole page instead of
                // failing the call.
                try {
                    fallback.map { resp.jsonParser.decodeFromJsonElement<T>(it) }
                } catch (_: Exception) {
                    emptyList()
                }
            }
        }
        // A missing or non-numeric total becomes 0, so every caller's page * pageSize < total
        // check gives hasMore = false.
        val total = dataPayload?.get("total")?.jsonPrimitive?.longOrNull ?: 0L
        return Pair(list, total)
    }

    suspend fun getPostList(page: Int = 1, pageSize: Int = PAGE_SIZE, filter: String = ""): Pair<List<CirclePostItem>, Boolean> {
        val params = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // A blank filter is left out of the query rather than sent empty.
            if (filter.isNotBlank()) put("filter", filter)
        }
        val resp = ToolsRequest.get("$PREFIX/posts", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        // Long multiplication avoids Int overflow. Example: page 2, pageSize 15 gives 30; total 31
        // means hasMore is true, total 30 means false.
        val hasMore = page.toLong() * pageSize < total
        log("getPostList") { "page=$page, filter=$filter, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    /** 搜索动态；sort / range / media 为空时不传 */
    suspend fun search(
        query: String,
        page: Int = 1,
        size: Int = PAGE_SIZE,
        sort: String = "",
        range: String = "",
        media: String = "",
    ): Pair<List<CirclePostItem>, Boolean> {
        // keyword is always sent, even when blank, while the three optional filters are dropped
        // when blank.
        val params = buildMap {
            put("keyword", query)
            put("page", page.toString())
            put("page_size", size.toString())
            if (sort.isNotBlank()) put("sort", sort)
            if (range.isNotBlank()) put("range", range)
            if (media.isNotBlank()) put("media", media)
        }
        val resp = ToolsRequest.get("$PREFIX/search", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        // Uses size, the requested page size, not the number of items returned.
        val hasMore = page.toLong() * size < total
        log("search") { "q=$query, page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    suspend fun getMyPosts(page: Int = 1, pageSize: Int = PAGE_SIZE): Pair<List<CirclePostItem>, Boolean> {
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        val resp = ToolsRequest.get("$PREFIX/my/posts", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        val hasMore = page.toLong() * pageSize < total
        log("getMyPosts") { "page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    suspend fun getUserPosts(userId: String, page: Int = 1, pageSize: Int = PAGE_SIZE): Pair<List<CirclePostItem>, Boolean> {
        val params = mapOf(
            "user_id" to userId,
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        // Same endpoint as getPostList, narrowed by user_id; no filter is sent.
        val resp = ToolsRequest.get("$PREFIX/posts", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        val hasMore = page.toLong() * pageSize < total
        log("getUserPosts") { "userId=$userId, page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    /** 视频 tab 帖子流；有 has_more 时以其为准，否则按 total 推算 */
    suspend fun getVideoFeed(
        page: Int = 1,
        pageSize: Int = 10,
        filter: String = "recommend"
    ): Pair<List<CirclePostItem>, Boolean> {
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString(),
            "filter" to filter
        )
        val resp = ToolsRequest.get("$PREFIX/video-feed", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        val dataObj = resp.dataElement() as? JsonObject
        // The data element is re-read as an object; when it is not one, has_more is absent.
        val hasMoreEl = dataObj?.get("has_more")
        val hasMore = if (hasMoreEl != null) {
            // Matches a JSON boolean true or the string "true". Any other value, including JSON
            // null (content "null"), yields false, and the total fallback is then not used.
            hasMoreEl.jsonPrimitive.content == "true"
                    || hasMoreEl.jsonPrimitive.booleanOrNull == true
        } else {
            // Used only when has_more is absent, for example page 1, size 10, total 25 gives 10 <
            // 25, so true.
            page.toLong() * pageSize < total
        }
        log("getVideoFeed") { "page=$page, filter=$filter, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    suspend fun getPostDetail(id: String): CirclePostItem? {
        val resp = ToolsRequest.get("$PREFIX/posts/$id", silentAuth = true)
        // A JSON null data yields null; any other shape is decoded with the response's own parser,
        // and decode failures propagate.
        return if (resp.dataElement() is JsonNull) null else resp.jsonParser.decodeFromJsonElement(resp.dataElement())
    }

    internal suspend fun createPost(
        content: String = "",
        images: List<String> = emptyList(),
        videos: List<String> = emptyList(),
        relationType: String = "",
        relationId: String = "",
        nsfwLevel: String = "",
        commentDisabled: Boolean = false,
        visibility: String = "public",
        permittedUserIds: List<String> = emptyList()
    ): ApiResponse {
        // Only non-default values enter the body: blank strings, empty lists, false
        // commentDisabled and "public" visibility are all omitted.
        val body: Map<String, Any> = buildMap {
            if (content.isNotBlank()) put("content", content)
            if (images.isNotEmpty()) put("images", images)
            if (videos.isNotEmpty()) put("videos", videos)
            if (relationType.isNotBlank()) put("relation_type", relationType)
            if (relationId.isNotBlank()) put("relation_id", relationId)
            if (nsfwLevel.isNotBlank()) put("nsfw_level", nsfwLevel)
            if (commentDisabled) put("comment_disabled", true)
            if (visibility.isNotBlank() && visibility != "public") put("visibility", visibility)
            if (permittedUserIds.isNotEmpty()) put("permitted_user_ids", permittedUserIds)
        }
        log("createPost") { "content=$content, images=${images.size}, videos=${videos.size}, nsfw_level=$nsfwLevel, commentDisabled=$commentDisabled, visibility=$visibility, permitted=${permittedUserIds.size}" }
        // Sent without silentAuth, unlike the read calls.
        return ToolsRequest.post("$PREFIX/posts", data = body)
    }

    internal suspend fun deletePost(id: String): ApiResponse {
        log("deletePost") { "id=$id" }
        return ToolsRequest.delete("$PREFIX/posts/$id")
    }

    /** 下线帖子 */
    internal suspend fun offlinePost(id: String): ApiResponse {
        log("offlinePost") { "id=$id" }
        // Offline and online are separate POST routes on the same post path, with no body.
        return ToolsRequest.post("$PREFIX/posts/$id/offline")
    }

    /** 上线帖子 */
    internal suspend fun onlinePost(id: String): ApiResponse {
        log("onlinePost") { "id=$id" }
        return ToolsRequest.post("$PREFIX/posts/$id/online")
    }

    /** 编辑帖子 */
    internal suspend fun updatePost(
        id: String,
        content: String = "",
        commentDisabled: Boolean = false,
        visibility: String = "public",
        permittedUserIds: List<String> = emptyList()
    ): ApiResponse {
        // content is always sent here, even when blank, unlike createPost. The other fields follow
        // the same omission rules.
        val body = buildMap<String, Any> {
            put("content", content)
            if (commentDisabled) put("comment_disabled", true)
            if (visibility.isNotBlank() && visibility != "public") put("visibility", visibility)
            if (permittedUserIds.isNotEmpty()) put("permitted_user_ids", permittedUserIds)
        }
        log("updatePost") { "id=$id, content=$content, commentDisabled=$commentDisabled, visibility=$visibility, permitted=${permittedUserIds.size}" }
        return ToolsRequest.put("$PREFIX/posts/$id", data = body)
    }

    // ── 点赞 ────────────────────────────────────

    internal suspend fun likePost(id: String): ApiResponse {
        // Like is POST and unlike is DELETE on the same path; toggleLike picks between them.
        return ToolsRequest.post("$PREFIX/posts/$id/like")
    }

    internal suspend fun unlikePost(id: String): ApiResponse {
        return ToolsRequest.delete("$PREFIX/posts/$id/like")
    }

    /** 按当前状态点赞 / 取消点赞，成功后返回更新了点赞数的帖子；失败时抛出 */
    suspend fun toggleLike(post: CirclePostItem): CirclePostItem {
        // The endpoint is chosen from the post's current flag, so a stale isLiked sends the
        // opposite action.
        val resp = if (post.isLiked) unlikePost(post.id) else likePost(post.id)
        // The server message is used when present; otherwise the fixed fallback text is thrown.
        if (!resp.isSuccess) throw IllegalStateException(resp.msg.ifBlank { "操作失败" })
        val liked = !post.isLiked
        // Returns a copy with the flag flipped and the count moved by one, clamped at zero. For
        // example, unliking a post whose likeCount is 0 gives 0, not -1.
        return post.copy(isLiked = liked, likeCount = (post.likeCount + if (liked) 1 else -1).coerceAtLeast(0))
    }

    /** 上报分享次数。 */
    internal suspend fun recordShare(id: String): ApiResponse {
        // Fire-and-report call; callers get the raw response and decide whether to surface
        // failures.
        return ToolsRequest.post("$PREFIX/posts/$id/share", silentAuth = true)
    }

    // ── 评论 ────────────────────────────────────

    suspend fun getComments(postId: String, page: Int = 1, pageSize: Int = PAGE_SIZE): Pair<List<CircleCommentItem>, Boolean> {
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        val resp = ToolsRequest.get("$PREFIX/posts/$postId/comments", param = params, silentAuth = true)
        // Comments use the same page parsing as posts, decoded into CircleCommentItem.
        val (list, total) = parsePageList<CircleCommentItem>(resp)
        val hasMore = page.toLong() * pageSize < total
        log("getComments") { "postId=$postId, page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    internal suspend fun createComment(
        postId: String,
        content: String,
        parentId: String = "0",
        replyUserId: String = "0",
        images: List<String> = emptyList()
    ): ApiResponse {
        val body = buildMap<String, Any> {
            put("content", content)
            if (images.isNotEmpty()) put("images", images)
            // parent_id and reply_user_id are always sent; the "0" defaults mark a top-level
            // comment with no reply target.
            put("parent_id", parentId)
            put("reply_user_id", replyUserId)
        }
        log("createComment") { "postId=$postId, content=$content" }
        // The body is passed positionally as the post payload.
        return ToolsRequest.post("$PREFIX/posts/$postId/comments", body)
    }

    /** 提取评论审核状态（status），缺失或为空时视为 approved。 */
    internal fun commentStatusOf(response: ApiResponse): String =
        runCatching {
            // runCatching absorbs errors from reading status, for example a non-primitive value.
            // Null, blank or failed reads all map to "approved", while a status of "pending" is
            // returned as is.
            response.json["status"]?.jsonPrimitive?.content
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: "approved"

    /** 评论是否待审核（status=pending）。 */
    internal fun isCommentPending(response: ApiResponse): Boolean = commentStatusOf(response) == "pending"

    suspend fun getReplies(commentId: String, page: Int = 1, pageSize: Int = PAGE_SIZE): Pair<List<CircleCommentItem>, Boolean> {
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        // Replies are paged per comment, not per post, under the comments path.
        val resp = ToolsRequest.get("$PREFIX/comments/$commentId/replies", param = params, silentAuth = true)
        val (list, total) = parsePageList<CircleCommentItem>(resp)
        val hasMore = page.toLong() * pageSize < total
        log("getReplies") { "commentId=$commentId, page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    internal suspend fun deleteComment(commentId: String): ApiResponse {
        log("deleteComment") { "commentId=$commentId" }
        return ToolsRequest.delete("$PREFIX/comments/$commentId")
    }

    // ── 关注 ────────────────────────────────────

    internal suspend fun followUser(userId: String): ApiResponse {
        // No silentAuth and no logging on follow calls.
        return ToolsRequest.post("/circle/users/$userId/follow")
    }

    internal suspend fun unfollowUser(userId: String): ApiResponse {
        return ToolsRequest.delete("/circle/users/$userId/follow")
    }

    // ── 竞价 ────────────────────────────────────

    suspend fun getBidPrices(rankSlot: Int? = null): CircleBidPriceResponse? {
        // rank_slot is sent only when given; otherwise the query is empty.
        val params: Map<String, String> = if (rankSlot != null) mapOf("rank_slot" to rankSlot.toString()) else emptyMap()
        val resp = ToolsRequest.get("$PREFIX/bid_prices", param = params, silentAuth = true)
        // Same null-or-decode handling as getPostDetail, applied to the bid price payload.
        if (resp.dataElement() is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(resp.dataElement())
    }

    suspend fun getBidStatus(postId: String, rankSlot: Int): CircleBidStatusResponse? {
        val params = mapOf("rank_slot" to rankSlot.toString())
        val resp = ToolsRequest.get("$PREFIX/posts/$postId/bid_status", param = params, silentAuth = true)
        if (resp.dataElement() is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(resp.dataElement())
    }

    suspend fun createBid(postId: String, rankSlot: Int, durationHours: Int = 24, payPwd: String): CircleBidResult? {
        // Integers are put in the body as numbers, not strings as in the query maps.
        val body: Map<String, Any> = buildMap {
            put("rank_slot", rankSlot)
            put("duration_hours", durationHours)
            put("pay_pwd", payPwd)
        }
        // The log line leaves out pay_pwd.
        log("createBid") { "postId=$postId, rankSlot=$rankSlot, durationHours=$durationHours" }
        val resp = ToolsRequest.post("$PREFIX/posts/$postId/bids", data = body)
        // A JSON null data means no bid result; the caller gets null, not an exception.
        if (resp.dataElement() is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement(resp.dataElement())
    }

    // ── 浏览历史 ────────────────────────────────

    suspend fun getViewHistory(page: Int = 1, pageSize: Int = PAGE_SIZE): Pair<List<CirclePostItem>, Boolean> {
        val params = mapOf(
            "page" to page.toString(),
            "page_size" to pageSize.toString()
        )
        val resp = ToolsRequest.get("$PREFIX/view-history", param = params, silentAuth = true)
        val (list, total) = parsePageList<CirclePostItem>(resp)
        val hasMore = page.toLong() * pageSize < total
        log("getViewHistory") { "page=$page, size=${list.size}, total=$total, hasMore=$hasMore" }
        return Pair(list, hasMore)
    }

    /** 记录浏览，失败时静默忽略。 */
    suspend fun recordView(postId: String) {
        // Blank ids make no request at all.
        if (postId.isBlank()) return
        // runCatching discards thrown errors, and the returned ApiResponse is ignored, so failed
        // responses are also dropped.
        runCatching { ToolsRequest.post("$PREFIX/posts/$postId/view", silentAuth = true) }
    }

    internal suspend fun clearViewHistory(): ApiResponse {
        // Clears the whole history in one DELETE; the response is returned for the caller to
        // check.
        return ToolsRequest.delete("$PREFIX/view-history")
    }

    /** 浏览历史总数（取 page_size=1 读 total） */
    suspend fun getViewHistoryCount(): Long {
        // Requests a single item because only the total is read.
        val params = mapOf("page" to "1", "page_size" to "1")
        val resp = ToolsRequest.get("$PREFIX/view-history", param = params, silentAuth = true)
        // Unlike parsePageList, jsonObject throws when data is not an object, and that error
        // reaches the caller; a missing or non-numeric total gives 0.
        return resp.dataElement().jsonObject["total"]?.jsonPrimitive?.longOrNull ?: 0L
    }

    // ── 帖子加热 ────────────────────────────────

    /**
     * 为帖子加热。
     * 返回 ApiResponse 原样交 UI 解析（含 `boost.heat_value`、`boost_heat`）。
     */
    internal suspend fun createBoost(postId: String, tier: String, payPwd: String): ApiResponse {
        // pay_pwd travels in the body and is kept out of the log line below.
        val body: Map<String, Any> = mapOf("tier" to tier, "pay_pwd" to payPwd)
        log("createBoost") { "postId=$postId, tier=$tier" }
        return ToolsRequest.post("$PREFIX/posts/$postId/boosts", body)
    }

    /** 本次加热增加的热值 — boost.heat_value。 */
    internal fun boostDeltaOf(response: ApiResponse): Int? =
        runCatching {
            // Reads boost.heat_value as a whole number and narrows it to Int. A missing,
            // fractional or non-numeric value, or any read error, yields null.
            response.json["boost"]?.jsonObject?.get("heat_value")?.jsonPrimitive?.longOrNull?.toInt()
        }.getOrNull()

    /** 帖子最新总热度 — boost_heat。 */
    internal fun boostHeatOf(response: ApiResponse): Double? =
        runCatching {
            // A non-primitive boost_heat fails the cast and yields null.
            val el = response.json["boost_heat"] as? JsonPrimitive
            // Integer values go through longOrNull, so 12 becomes 12.0. Otherwise the text is
            // parsed, so "12.5" becomes 12.5 and non-numeric text becomes null.
            el?.longOrNull?.toDouble() ?: el?.content?.toDoubleOrNull()
        }.getOrNull()
}
