/*
 * Wraps the server's /ai/role endpoints in suspend functions for AI roles: plaza, author and own
 * listings, detail, conversations, create/update/publish, text and image generation, voice
 * transcription, the asset library, chat (single reply, streamed, history), and likes and
 * comments. Every network call goes through ToolsRequest (get, post, upload or postStream), takes
 * the payload from dataElement(), and then either decodes it with the shared lenient json or reads
 * fields by key. Most methods absorb failures: list readers return empty pages, and write-style
 * calls return a result with ok=false, a code and a user-facing message. reportRole and
 * sendChatStream let exceptions reach the caller. Where a broad catch exists,
 * CancellationException is caught first and rethrown so coroutine cancellation still propagates,
 * and the object holds no mutable state.
 */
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
import com.telravo.app.api.model.AiRoleConversation
import com.telravo.app.api.model.AiRoleDetail
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import com.telravo.app.api.model.AiRoleDraft
import com.telravo.app.api.model.AiRoleGenTextResult
import com.telravo.app.api.model.AiRoleWriteResult
import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.core.network.ApiResponse
import kotlinx.serialization.json.intOrNull
import com.telravo.app.api.model.AiRoleGenImageResult
import com.telravo.app.api.model.AiRoleVoiceResult
import com.telravo.app.api.model.aiRoleGenErrorText
import com.telravo.app.api.model.aiRoleVoiceErrorText
import com.telravo.app.api.model.AiRoleAsset
import com.telravo.app.api.model.AiRoleAssetWriteResult
import com.telravo.app.api.model.AiRoleChatResult
import com.telravo.app.api.model.AiRoleChatStreamEvent
import com.telravo.app.api.model.AiRoleChatTurn
import com.telravo.app.api.model.aiRoleAssetErrorText
import com.telravo.app.api.model.aiRoleChatErrorText
import com.telravo.app.api.model.AiRoleChatMessage
import com.telravo.app.api.model.AiRoleComment
import com.telravo.app.api.model.AiRoleCommentPage
import com.telravo.app.api.model.AiRoleInteractResult
import com.telravo.app.api.model.aiRoleCommentErrorText
import com.telravo.app.api.model.aiRoleLikeErrorText
import com.telravo.app.api.model.AiRoleCommentCreateResult
import com.telravo.app.api.model.AiRoleCommentDeleteResult
import com.telravo.app.api.model.AiRoleCommentLikeResult

object AiRoleApi {

    /**
     * Base path used only by getPlaza, getMine and getByAuthor; every other call writes /ai/role
     * into its own URL string.
     */
    private const val PREFIX = "/ai/role"

    private const val TAG = "AiRoleApi"

    /**
     * Values for the sort query parameter of getPlaza, which defaults to SORT_HOT and passes any
     * other string through unchanged.
     */
    const val SORT_HOT: String = "hot"
    const val SORT_NEW: String = "new"

    /**
     * Default page size for getPlaza, getMine and getByAuthor, and the divisor their hasMore
     * checks assume; getComments and getCommentReplies hard-code the same 15 separately.
     */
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
        // Together these let models such as AiRoleCard decode payloads that carry extra keys,
        // loosely formatted literals, or nulls and unknown enum values where the model declares a
        // default.
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /** 广场列表：hot / new 排序，对应 API: GET /ai/role/plaza。 */
    suspend fun getPlaza(
        page: Int = 1,
        pageSize: Int = PAGE_SIZE,
        sort: String = SORT_HOT,
        keyword: String = "",
    ): Pair<List<AiRoleCard>, Boolean> {
        return try {
            // Every query value is sent as a string, and the keyword entry is always put in the
            // map, even when it is empty.
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString(), "sort" to sort, "keyword" to keyword)
            val apiResponse = ToolsRequest.get("$PREFIX/plaza", params, false)
            // Missing or non-object data is treated as an empty, final page rather than as an
            // error.
            val dataElem = apiResponse.dataElement() as? JsonObject ?: return Pair(emptyList(), false)
            val listElem = dataElem["list"] as? JsonArray
            // Decoding is all-or-nothing: if any single card fails, runCatching discards the whole
            // page and yields an empty list, while total is still read below.
            val items = listElem?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleCard>(it) } }.getOrElse { emptyList() }
            } ?: emptyList()
            val total = dataElem["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // hasMore compares the rows covered so far with total, using Long so the product
            // cannot overflow Int; e.g. page 2, pageSize 15 gives 30 < 31, true, but 30 < 30,
            // false. A missing total reads as 0, so hasMore is false.
            Pair(items, page.toLong() * pageSize < total)
        } catch (e: ApiException) {
            // Only ApiException is caught here; the line is printed only when AppConfig.App.debug
            // is set, and the caller just sees an empty, final page.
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
        // Same flow as getPlaza without sort or keyword: API errors and non-object data both
        // collapse to an empty, final page.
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
        // A blank userId short-circuits before any request with an empty list, no more pages and
        // total 0.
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
            // Unlike getPlaza and getMine, total is returned as the third element; e.g. page 1,
            // pageSize 15, total 40 gives (items, true, 40).
            Triple(items, page.toLong() * pageSize < total, total)
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 作者作品失败 author=$userId code=${e.code} msg=${e.serverMessage}")
            }
            Triple(emptyList(), false, 0L)
        }
    }


    /** 角色详情；role_id 为空 / 请求失败返回 null */
    suspend fun getDetail(roleId: String): AiRoleDetail? {
        // A blank id returns null without a request, the same result as a failed request.
        if (roleId.isBlank()) return null
        return try {
            val response = ToolsRequest.get("/ai/role/detail", mapOf("role_id" to roleId), false)
            val dataEl = response.dataElement()
            // An explicit JSON null means no role. Otherwise the payload is decoded with the
            // response's own jsonParser rather than the local json, and a result whose roleId is
            // blank is also turned into null.
            if (dataEl is JsonNull) null
            else response.jsonParser.decodeFromJsonElement(AiRoleDetail.serializer(), dataEl)?.takeIf { it.roleId.isNotBlank() }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [AiRoleApi] 角色详情失败 role=$roleId code=${e.code} msg=${e.serverMessage}")
            null
        }
    }

    /**
     * 会话列表。
     * data 形如 `{ "list": [ role_card 扁平字段 + last_text/last_time_unix/unread/has_chat/pinned ] }`。
     */
    suspend fun getConversations(): List<AiRoleConversation> {
        // The request sits in its own try so that only request failures are caught here; the
        // parsing below runs outside it and guards each entry with runCatching.
        val response = try {
            ToolsRequest.get("/ai/role/conversations", emptyMap(), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println("🟡 [AiRoleApi] AI 角色会话列表失败 code=${e.code} msg=${e.serverMessage}")
            return emptyList()
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "AI 角色会话列表异常: ${e.message}", e)
            return emptyList()
        }
        // Non-object data or a missing list both yield an empty list.
        val dataObj = response.dataElement() as? JsonObject ?: return emptyList()
        val arr = dataObj["list"] as? JsonArray ?: return emptyList()
        // Each entry is handled on its own: a bad entry becomes null and mapNotNull drops it, so
        // one malformed row does not empty the whole list as it does in getPlaza. Entries whose
        // card has a blank roleId are filtered out afterwards.
        return arr.mapNotNull { el ->
            runCatching {
                val obj = el.jsonObject
                // The same flat object is read twice: decoded as an AiRoleCard for the role
                // fields, and read by key through obj for the conversation-only fields.
                val card = json.decodeFromJsonElement(AiRoleCard.serializer(), el)
                AiRoleConversation(
                    card = card,
                    lastText = obj["last_text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    lastTimeUnix = (obj["last_time_unix"]?.jsonPrimitive?.longOrNull ?: 0L) * 1000L,
                    unread = (obj["unread"]?.jsonPrimitive?.longOrNull ?: 0L).toInt(),
                    hasChat = obj["has_chat"]?.jsonPrimitive?.contentOrNull == "true",
                    pinned = obj["pinned"]?.jsonPrimitive?.contentOrNull == "true",
                )
            }.getOrNull()
        }.filter { it.card.roleId.isNotBlank() }
    }

    /**
     * 上报一批角色卡刷到。fire-and-forget：失败静默。
     */
    suspend fun reportImpressions(roleIds: List<String>) {
        // Blank ids are dropped and duplicates removed before sending, e.g. [a, "", a, b] becomes
        // [a, b]. If nothing remains, no request is made.
        val ids = roleIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return
        try {
            // The response is ignored; the ids go in the body as a list value under role_ids.
            ToolsRequest.post("/ai/role/impression", mapOf("role_ids" to ids), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AiRoleApi] 上报刷到失败 n=${ids.size}: ${e.message}")
        }
    }

    /**
     * 标记该 AI 会话已读。role_id 为空 / 请求失败静默（不抛）。
     */
    suspend fun markConversationRead(roleId: String) {
        // A blank id returns without a request. Every failure other than cancellation is swallowed
        // and printed only in debug.
        if (roleId.isBlank()) return
        try {
            ToolsRequest.post("/ai/role/conversations/read", mapOf("role_id" to roleId), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [AiRoleApi] 标记 AI 会话已读失败 role=$roleId: ${e.message}")
        }
    }

    /**
     * 把该 AI 会话移出会话页 / 或取消移出。
     * ok→true；失败返 false，此处只落日志。
     */
    suspend fun setConversationHidden(roleId: String, hidden: Boolean): Boolean {
        // A blank id returns false without a request.
        if (roleId.isBlank()) return false
        try {
            // value carries the requested hidden flag. Reaching return true below only means the
            // post did not throw.
            ToolsRequest.post("/ai/role/conversations/hide", mapOf("role_id" to roleId, "value" to hidden), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.crash("AiRoleApi", "移出 AI 会话失败 role=$roleId hidden=$hidden: ${e.message}")
            return false
        }
        return true
    }


    /**
     * 置顶 / 取消置顶一条 AI 会话（/ai/role/conversations/pin）。
     * role_id 为 AI 角色 ID；value 真为置顶、假为取消置顶。
     * 成功返回 true，失败返回 false；静默不弹 toast（由调用方决定提示）。
     */
    suspend fun setConversationPinned(roleId: String, pinned: Boolean): Boolean {
        // Same contract as setConversationHidden: a blank id gives false without a request, and
        // any non-cancellation exception becomes false after logging through AppLogger.crash.
        if (roleId.isBlank()) return false
        return try {
            ToolsRequest.post(
                "/ai/role/conversations/pin",
                mapOf("role_id" to roleId, "value" to pinned),
                showError = false
            )
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.crash(TAG, "置顶 AI 会话失败 role=$roleId pinned=$pinned: ${e.message}")
            false
        }
    }

    /**
     * 上报 AI 角色（/ai/role/inform）。
     * images 透传图片数组（可空）。失败由调用方处理。
     */
    suspend fun reportRole(
        roleId: String,
        informType: Int,
        content: String = "",
        images: List<String> = emptyList(),
        showError: Boolean = true
    ) {
        // A blank id returns silently. There is no try here, so request errors propagate to the
        // caller, and showError is handed through to ToolsRequest.
        if (roleId.isBlank()) return
        ToolsRequest.post(
            "/ai/role/inform",
            mapOf(
                "role_id" to roleId,
                "inform_type" to informType,
                "content" to content,
                "images" to images
            ),
            showError = showError
        )
    }

    /**
     * 设置 AI 角色"不感兴趣"（/ai/role/dislike）。成功返回 true，
     * 失败返回 false（静默，由调用方按需提示）。
     */
    suspend fun dislike(roleId: String): Boolean {
        // A blank id gives false without a request; success means only that the post did not
        // throw.
        if (roleId.isBlank()) return false
        return try {
            ToolsRequest.post("/ai/role/dislike", mapOf("role_id" to roleId), showError = false)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.crash(TAG, "不感兴趣失败 role=$roleId: ${e.message}")
            false
        }
    }

    /**
     * 拉取音色列表。GET /ai/role/voices；返回 data.list 数组解析为 [AiVoiceOption]。
     * 失败 / 空时返回空列表，调用方按需降级提示。
     */
    suspend fun getVoices(): List<AiVoiceOption> {
        return try {
            // Called without query parameters and with showError = false, so failures surface only
            // as an empty result.
            val resp: ApiResponse = ToolsRequest.get("/ai/role/voices", showError = false)
            val data = resp.dataElement() as? JsonObject ?: return emptyList()
            val list = data["list"] as? JsonArray ?: return emptyList()
            // Entries are read field by field rather than through a serializer. An entry that is
            // not an object throws inside runCatching and is skipped.
            list.mapNotNull { el ->
                    // 单条解析失败时跳过该条
                    runCatching {
                        val o = el.jsonObject
                        AiVoiceOption(
                            voiceType = o["voice_type"]?.jsonPrimitive?.content ?: "",
                            name = o["name"]?.jsonPrimitive?.content ?: "",
                            gender = o["gender"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                            tag = o["tag"]?.jsonPrimitive?.content ?: "",
                            sampleUrl = o["sample_url"]?.jsonPrimitive?.content ?: ""
                        )
                    }
                            .getOrNull()
                }
                .filter { it.voiceType.isNotBlank() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] " + "音色列表失败 code=${e.code} msg=${e.serverMessage}")
            }
            emptyList()
        } catch (e: Exception) {
            AppLogger.e(TAG, "音色列表异常: ${e.message}", e)
            emptyList()
        }
    }

    /** 创建 AI 角色；成功但未返回 role_id 时视为失败。 */
    suspend fun create(draft: AiRoleDraft): AiRoleWriteResult {
        // write has already checked resp.isSuccess and caught exceptions by the time this callback
        // runs, so it only inspects the data of a successful response.
        return write("create", draft.toBody()) { data ->
            val roleId = data["role_id"]?.jsonPrimitive?.content ?: ""
            // A missing or blank role_id is reported as failure with code 500 instead of a success
            // with no id.
            if (roleId.isBlank()) {
                if (AppConfig.App.debug) {
                    println("🟡 [AiRoleApi] 创建成功但未返回 role_id")
                }
                AiRoleWriteResult(false, 500, "创建结果异常，请重试")
            } else {
                AiRoleWriteResult(ok = true, roleId = roleId)
            }
        }
    }

    /**
     * A blank id fails with 400 before any request. The success result is write's default
     * AiRoleWriteResult(true), with no data read.
     */
    suspend fun update(draft: AiRoleDraft): AiRoleWriteResult {
        if (draft.roleId.isBlank()) {
            return AiRoleWriteResult(false, 400, "缺少角色 ID")
        }
        return write("update", draft.toBody())
    }

    /** 发布 / 取消发布；状态缺失时为 -1。 */
    suspend fun setPublish(roleId: String, publish: Boolean): AiRoleWriteResult {
        // publish is sent as a boolean value in the body alongside role_id.
        return write("publish", mapOf("role_id" to roleId, "publish" to publish)) { data ->
            val publishStatus = data["publish_status"]?.jsonPrimitive?.intOrNull ?: -1
            val auditStatus = data["audit_status"]?.jsonPrimitive?.intOrNull ?: -1
            AiRoleWriteResult(
                ok = true,
                publishStatus = publishStatus,
                auditStatus = auditStatus
            )
        }
    }

    /**
     * roleId is not checked here, so a blank id is still posted and the server's answer decides
     * the result.
     */
    suspend fun delete(roleId: String): AiRoleWriteResult {
        return write("delete", mapOf("role_id" to roleId))
    }

    /**
     * Sends mode polish with the given field and text to gen_text; the result fields are read as
     * in genText.
     */
    suspend fun polishField(field: String, text: String): AiRoleGenTextResult {
        return genText("polish", field, text)
    }

    /**
     * Passes an empty field, which genText leaves out of the body, and sends the idea as text in
     * compose mode.
     */
    suspend fun composeFromIdea(idea: String): AiRoleGenTextResult {
        return genText("compose", "", idea)
    }

    /**
     * 「新建 AI 角色」工具端点。
     *
     * - [genImage] / [genText] 走 `POST /ai/role/gen_image|gen_text`。
     * - [transcribeVoice] 走 `POST /ai/role/voice/asr`。
     * - ApiException 归一成返回值里的 ok=false + 中文 message。
     */

    suspend fun genImage(prompt: String): AiRoleGenImageResult {
        // Uses a 120000 ms timeout, the same value as GEN_IMAGE_TIMEOUT_MS. genCall has already
        // turned every non-cancellation failure into GenOutcome.Failed.
        val outcome = genCall("gen_image", mapOf("prompt" to prompt), timeoutMs = 120_000)
        return when (outcome) {
            is GenOutcome.Failed -> AiRoleGenImageResult(false, code = outcome.code, message = outcome.message)
            is GenOutcome.Ok -> {
                // str gives an empty string for a missing url, and that case is reported as
                // failure with code 502 rather than a success with no image.
                val url = outcome.data.str("url")
                if (url.isBlank()) {
                    AppLogger.d("AiRoleApi", "gen_image 成功但未返回 url")
                    AiRoleGenImageResult(false, code = 502, message = "生成结果异常，请重试")
                } else {
                    AiRoleGenImageResult(true, url = url)
                }
            }
        }
    }

    private suspend fun genText(
        mode: String,
        field: String,
        text: String,
    ): AiRoleGenTextResult {
        // The body holds mode, then field only when non-blank, then text; e.g. composeFromIdea
        // produces just mode and text.
        val body = buildMap<String, Any> {
            put("mode", mode)
            if (field.isNotBlank()) put("field", field)
            put("text", text)
        }
        // No timeout is passed, so genCall hands null to ToolsRequest.
        val outcome = genCall("gen_text", body)
        return when (outcome) {
            is GenOutcome.Failed -> AiRoleGenTextResult(false, code = outcome.code, message = outcome.message)
            is GenOutcome.Ok -> {
                val d = outcome.data
                // Every text field is read with str, so the result is ok=true even when some or
                // all fields are missing; those come back as empty strings.
                AiRoleGenTextResult(
                    ok = true,
                    text = d.str("text"),
                    name = d.str("name"),
                    persona = d.str("persona"),
                    worldview = d.str("worldview"),
                    openingLine = d.str("opening_line"),
                )
            }
        }
    }

    /**
     * /ai/role/gen_image、/ai/role/gen_text 共用：调工具端点，把 ApiException 归一成
     * [GenOutcome.Failed]（code + 中文 message），成功直接给出 data JSON。
     */
    private suspend fun genCall(
        op: String,
        body: Map<String, Any>,
        timeoutMs: Long? = null,
    ): GenOutcome =
        try {
            // The data payload must be a JSON object. jsonObject throws IllegalArgumentException
            // otherwise, which lands in the generic Exception branch as code -1.
            val data = ToolsRequest.post(url = "/ai/role/$op", data = body, false, timeoutMs = timeoutMs).dataElement().jsonObject
            GenOutcome.Ok(data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            AppLogger.d("AiRoleApi", "$op 失败 code=${e.code} msg=${e.serverMessage}")
            // The raw code and server message go only to the log; the caller gets the text that
            // aiRoleGenErrorText builds from them.
            GenOutcome.Failed(e.code, aiRoleGenErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "$op 异常: ${e.message}", e)
            // Failures other than API errors use code -1 with an empty server message, so the text
            // depends only on how aiRoleGenErrorText handles -1.
            GenOutcome.Failed(-1, aiRoleGenErrorText(-1, ""))
        }

    /**
     * 语音转文字：把录音整体上传到 `/ai/role/voice/asr`，返回识别出的 text。
     */
    suspend fun transcribeVoice(audio: ByteArray, fileName: String): AiRoleVoiceResult {
        // An empty recording fails locally with code 400, without an upload.
        if (audio.isEmpty()) return AiRoleVoiceResult(false, "", code = 400, message = "没有录到声音")
        return try {
            // The whole byte array goes up in one upload with a 60000 ms timeout, equal to
            // VOICE_ASR_TIMEOUT_MS. As in genCall, non-object data falls through to the generic
            // branch with code -1.
            val data = ToolsRequest.upload(
                url = "/ai/role/voice/asr", fileBytes = audio, fileName = fileName, false, timeoutMs = 60_000,
            ).dataElement().jsonObject
            // A success without a text field still returns ok=true with empty text.
            AiRoleVoiceResult(ok = true, text = data.str("text"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            AppLogger.d("AiRoleApi", "voice/asr 失败 code=${e.code} msg=${e.serverMessage}")
            AiRoleVoiceResult(false, code = e.code, message = aiRoleVoiceErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "voice/asr 异常: ${e.message}", e)
            AiRoleVoiceResult(false, code = -1, message = aiRoleVoiceErrorText(-1, ""))
        }
    }

    /**
     * Reads a key as text, giving an empty string for a missing key or a JSON null.
     */
    private fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: ""

    // ==================== 形象库 & AI角色聊天服务 ====================


    /**
     * 获取用户的形象库列表（分页）
     *
     * GET /ai/role/assets
     * @return Triple(列表, 是否还有下一页, 总数)
     */
    suspend fun getAssets(
        page: Int = 1,
        pageSize: Int = 20,
    ): Triple<List<AiRoleAsset>, Boolean, Long> {
        return try {
            val response = ToolsRequest.get(
                "/ai/role/assets",
                mapOf(
                    "page" to page.toString(),
                    "page_size" to pageSize.toString(),
                ),
                false,
            )
            val data = response.dataElement()
            // A non-object payload gives an empty list, no more pages and total 0.
            if (data !is JsonObject) return Triple(emptyList(), false, 0L)

            val listElement = data["list"] as? JsonArray
            // 列表解析失败时返回空列表，总数照常读取
            val items = listElement?.let { array ->
                runCatching {
                    array.map { json.decodeFromJsonElement(AiRoleAsset.serializer(), it) }
                }.getOrElse { emptyList() }
            } ?: emptyList()
            val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // Same page arithmetic as getPlaza but with the default pageSize 20: page 3 and total
            // 61 gives 60 < 61, so one more page exists.
            val hasMore = page.toLong() * pageSize < total
            Triple(items, hasMore, total)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 形象库列表失败 code=${e.code} msg=${e.serverMessage}")
            }
            Triple(emptyList(), false, 0L)
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "形象库列表异常: ${e.message}", e)
            Triple(emptyList(), false, 0L)
        }
    }

    /**
     * 登记一张图片到形象库
     *
     * POST /ai/role/assets
     */
    suspend fun registerAsset(url: String): AiRoleAssetWriteResult {
        // A blank url fails locally with code 400.
        if (url.isBlank()) return AiRoleAssetWriteResult(false, 400, "图片地址为空")
        // The callback runs only after a non-throwing post. parseAsset can still give null, so
        // ok=true may arrive with a null asset when the data does not decode or has a blank
        // assetId.
        return assetWrite("assets", mapOf("url" to url)) { data ->
            AiRoleAssetWriteResult(
                ok = true,
                asset = data.let { parseAsset(it) },
            )
        }
    }

    /**
     * 从形象库移除一张图片
     *
     * POST /ai/role/assets/delete
     */
    suspend fun deleteAsset(assetId: String): AiRoleAssetWriteResult {
        if (assetId.isBlank()) return AiRoleAssetWriteResult(false, 400, "缺少图片 ID")
        // The response data is not read, but assetWrite still requires it to be an object before
        // this callback runs.
        return assetWrite("assets/delete", mapOf("asset_id" to assetId)) {
            AiRoleAssetWriteResult(ok = true)
        }
    }

    private fun parseAsset(data: JsonObject): AiRoleAsset? {
        // Decoding errors become null, and a decoded asset with a blank assetId is discarded as
        // well.
        val asset = runCatching { json.decodeFromJsonElement(AiRoleAsset.serializer(), data) }.getOrNull()
        return if (asset?.assetId?.isNotBlank() == true) asset else null
    }

    private suspend fun assetWrite(
        op: String,
        body: Map<String, Any>,
        onSuccess: (JsonObject) -> AiRoleAssetWriteResult,
    ): AiRoleAssetWriteResult {
        return try {
            val response = ToolsRequest.post("/ai/role/$op", body, false)
            // dataElement must be a JSON object before onSuccess runs; otherwise jsonObject throws
            // and the generic branch returns code -1.
            onSuccess(response.dataElement().jsonObject)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] $op 失败 code=${e.code} msg=${e.serverMessage}")
            }
            // API failures map through aiRoleAssetErrorText, while other exceptions below get a
            // fixed network message instead.
            AiRoleAssetWriteResult(false, e.code, aiRoleAssetErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "$op 异常: ${e.message}", e)
            AiRoleAssetWriteResult(false, -1, "网络异常，请稍后重试")
        }
    }

    /**
     * 向角色发送聊天消息
     *
     * POST /ai/role/chat
     *
     * @param roleId 角色 ID
     * @param text 文本
     * @param imageUrl 图片链接（可为空）
     */
    suspend fun sendChat(
        roleId: String,
        text: String,
        imageUrl: String = "",
    ): AiRoleChatResult {
        // A blank roleId fails locally with code 400, without a request.
        if (roleId.isBlank()) return AiRoleChatResult(false, 400, "缺少角色 ID")
        return try {
            // image_url is always sent, as an empty string when there is no image. The 45000 ms
            // timeout equals CHAT_TIMEOUT_MS.
            val response = ToolsRequest.post(
                "/ai/role/chat",
                mapOf("role_id" to roleId, "text" to text, "image_url" to imageUrl),
                false,
                timeoutMs = 45_000L,
            )
            // Any decoding problem, including non-object data, becomes a null turn here rather
            // than reaching the catch blocks.
            val turn = runCatching {
                json.decodeFromJsonElement(AiRoleChatTurn.serializer(), response.dataElement().jsonObject)
            }.getOrNull()
            // A turn counts as delivered only if it has an AI message with a positive id; a null
            // turn, a null aiMsg or id 0 all lead to the 502 result below.
            if (turn?.aiMsg?.id?.let { it > 0 } == true) {
                AiRoleChatResult(ok = true, turn = turn)
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [AiRoleApi] chat 成功但响应体解析不出消息")
                }
                AiRoleChatResult(false, 502, "发送结果异常，请重试")
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] chat 失败 code=${e.code} msg=${e.serverMessage}")
            }
            AiRoleChatResult(false, e.code, aiRoleChatErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "chat 异常: ${e.message}", e)
            AiRoleChatResult(false, -1, aiRoleChatErrorText(-1, ""))
        }
    }

    /**
     * 流式发送聊天消息
     *
     * POST /ai/role/chat/stream
     * 每条能解析的事件回调给 onEvent，解析不出的事件直接跳过。
     */
    suspend fun sendChatStream(
        roleId: String,
        text: String,
        imageUrl: String = "",
        onEvent: (AiRoleChatStreamEvent) -> Unit,
    ) {
        // Unlike sendChat, a blank id throws ApiException(400) instead of returning a result, and
        // errors from postStream also propagate. streamErrorText turns such exceptions into
        // display text.
        if (roleId.isBlank()) throw ApiException(400, "缺少角色 ID")
        ToolsRequest.postStream(
            url = "/ai/role/chat/stream",
            data = mapOf("role_id" to roleId, "text" to text, "image_url" to imageUrl),
        ) { dataJson ->
            val event = runCatching {
                // Each payload arrives as a raw JSON string and is decoded with decodeFromString.
                // One that fails to decode makes the lambda return early, so only that event is
                // skipped and onEvent never sees it.
                json.decodeFromString(AiRoleChatStreamEvent.serializer(), dataJson)
            }.getOrNull() ?: return@postStream
            // Events reach onEvent in the order postStream delivers them, from inside its
            // callback.
            onEvent(event)
        }
    }


    /** 私有聊天 SSE：异常到错误文案的映射 */
    fun streamErrorText(e: Throwable): String {
        // An ApiException keeps its code and server message; any other Throwable maps to the
        // generic code -1 text.
        return if (e is ApiException) {
            aiRoleChatErrorText(e.code, e.serverMessage)
        } else {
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
        // A blank roleId returns an empty list and total 0 without a request.
        if (roleId.isBlank()) return Pair(emptyList(), 0L)
        return try {
            val params = buildMap {
                put("role_id", roleId)
                put("page_size", pageSize.toString())
                // before_id is included only for a positive id, so the default 0 asks for the
                // latest page; e.g. beforeId 120 asks for messages before 120.
                if (beforeId > 0) put("before_id", beforeId.toString())
            }
            val response = ToolsRequest.get("/ai/role/chat/history", params, false)
            // jsonObject is applied directly here, so data has to be an object, unlike the
            // getPlaza-style readers that accept missing data.
            val data = response.dataElement().jsonObject
            val list = (data["list"] as? JsonArray)?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleChatMessage>(it) } }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            // total is returned as-is; no hasMore is computed here.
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
        // A blank id gives false. Any non-cancellation exception, not only ApiException, becomes
        // false.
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
        if (roleId.isBlank()) return AiRoleInteractResult(ok = false, code = 400, message = "角色不存在")
        return try {
            // Like and unlike are separate endpoints with the same body, and the like flag picks
            // which one.
            val path = if (like) "/ai/role/like" else "/ai/role/unlike"
            val response = ToolsRequest.post(path, mapOf("role_id" to roleId), false)
            val data = response.dataElement().jsonObject
            // likeCount falls back to 0 when missing or non-numeric. toBooleanStrictOrNull accepts
            // only exactly true or false, so any other value or a missing key falls back to the
            // requested like.
            AiRoleInteractResult(
                ok = true,
                likeCount = data["like_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                isLiked = data["is_liked"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: like,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 点赞失败 role=$roleId like=$like code=${e.code} msg=${e.serverMessage}")
            }
            AiRoleInteractResult(ok = false, code = e.code, message = aiRoleLikeErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "点赞异常 role=$roleId: ${e.message}", e)
            AiRoleInteractResult(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    // ---------------- 角色评论 ----------------

    /**
     * 拉取角色评论列表。
     * - 分页：每页 15 条
     */
    suspend fun getComments(roleId: String, page: Int = 1): AiRoleCommentPage {
        // A blank roleId returns a failed page with code 400 and no message.
        if (roleId.isBlank()) return AiRoleCommentPage(ok = false, code = 400)
        return try {
            // page_size is fixed at 15 and the hasMore check below also uses 15; the two have to
            // change together or paging breaks.
            val params = mapOf(
                "role_id" to roleId,
                "page" to page.toString(),
                "page_size" to "15",
            )
            val response = ToolsRequest.get("/ai/role/comment/list", params, false)
            // Non-object data is reported as a successful, empty, final page, while a thrown error
            // gives ok=false.
            val data = response.dataElement() as? JsonObject
                ?: return AiRoleCommentPage(ok = true, list = emptyList(), hasMore = false, total = 0L)
            val list = (data["list"] as? JsonArray)?.let { arr ->
                runCatching { arr.map { json.decodeFromJsonElement<AiRoleComment>(it) } }
                    .getOrDefault(emptyList())
            } ?: emptyList()
            val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // e.g. page 2 and total 31: 30 < 31, so more pages remain; with total 30, paging ends.
            val hasMore = (page.toLong() * 15) < total
            AiRoleCommentPage(ok = true, list = list, hasMore = hasMore, total = total)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 评论列表失败 role=$roleId page=$page code=${e.code}")
            }
            AiRoleCommentPage(ok = false, code = e.code, message = aiRoleCommentErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "评论列表异常 role=$roleId: ${e.message}", e)
            AiRoleCommentPage(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    // ── AI 虚拟角色评论 ──────────────────────────────────────────────────────────
    //   GET  /ai/role/comment/replies
    //   POST /ai/role/comment/create
    //   POST /ai/role/comment/delete
    //   ApiException 走 aiRoleCommentErrorText，其他异常统一返回网络异常文案。


    /** 拉取评论的回复分页，page_size 固定 15。 */
    suspend fun getCommentReplies(commentId: String, page: Int = 1): AiRoleCommentPage {
        // The id "0" is rejected along with blank ids, returning code 400 without a request.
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
            // A non-object payload leaves list empty and total 0, but the page is still ok=true.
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
            // hasMore also requires data to be present; page * 15L keeps the product in Long.
            val hasMore = data != null && page * 15L < total
            AiRoleCommentPage(ok = true, list = list, hasMore = hasMore, total = total)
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
            // parent_id is added only for a non-blank id other than "0", so null, blank and "0"
            // all post a top-level comment.
            if (!parentId.isNullOrBlank() && parentId != "0") {
                form["parent_id"] = parentId
            }
            val resp = ToolsRequest.post("/ai/role/comment/create", form, false)
            val data = resp.dataElement().jsonObject
            // The new count falls back to 0 when missing or non-numeric, which looks the same as a
            // real zero to the caller.
            val newCount = data["comment_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            // comment is null when the key is missing or does not decode; the result is still
            // ok=true.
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
        // Only blank ids are rejected here; "0" is still posted, unlike in getCommentReplies.
        if (commentId.isBlank()) return AiRoleCommentDeleteResult(ok = false, code = 400)
        return try {
            val resp = ToolsRequest.post(
                "/ai/role/comment/delete",
                mapOf("comment_id" to commentId),
                false,
            )
            // Same fallback as createComment: a missing or non-numeric comment_count becomes 0.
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

    /** 点赞/取消点赞一条评论。 */
    suspend fun setCommentLike(commentId: String, like: Boolean): AiRoleCommentLikeResult {
        if (commentId.isBlank()) return AiRoleCommentLikeResult(ok = false, code = 400)
        return try {
            // The route segment picks /ai/role/comment/like or /ai/role/comment/unlike; both get
            // the same body.
            val route = if (like) "like" else "unlike"
            val resp = ToolsRequest.post(
                url = "/ai/role/comment/$route",
                data = mapOf("comment_id" to commentId),
                false,
            )
            val data = resp.dataElement().jsonObject
            // likeCount falls back to 0, and isLiked below uses the same strict true/false parsing
            // as setRoleLike.
            val likeCount = data["like_count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            // 服务端若回 is_liked 以其为准；否则按 like 入参推断
            val isLiked = data["is_liked"]?.jsonPrimitive?.content
                ?.toBooleanStrictOrNull() ?: like
            AiRoleCommentLikeResult(ok = true, likeCount = likeCount, isLiked = isLiked)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) println(
                "🟡 [AiRoleApi] 点赞评论失败 comment=$commentId like=$like " +
                    "code=${e.code}",
            )
            AiRoleCommentLikeResult(ok = false, code = e.code, message = aiRoleCommentErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "点赞评论异常 comment=$commentId: ${e.message}", e)
            AiRoleCommentLikeResult(ok = false, code = -1, message = "网络异常，请稍后重试")
        }
    }

    /** 写操作共用：POST /ai/role/{op}，成功时由 onSuccess 解析 data 对象。 */
    private suspend inline fun write(
        op: String,
        body: Map<String, Any?>,
        noinline onSuccess: (JsonObject) -> AiRoleWriteResult = { AiRoleWriteResult(true) },
    ): AiRoleWriteResult = try {
        // Body values may be null here, unlike the Map<String, Any> taken by genCall and
        // assetWrite.
        val resp = ToolsRequest.post(url = "/ai/role/$op", data = body, false)
        // write is the only helper that checks resp.isSuccess: a non-success response that did not
        // throw returns its own code and msg without calling onSuccess. A successful one must
        // carry object data, or jsonObject throws into the generic branch.
        if (resp.isSuccess) onSuccess(resp.dataElement().jsonObject)
        else AiRoleWriteResult(false, code = resp.code, message = resp.msg)
    } catch (e: CancellationException) {
        throw e
    } catch (e: ApiException) {
        if (AppConfig.App.debug) println("🟡 [AiRoleApi] $op 失败 code=${e.code} msg=${e.serverMessage}")
        // A blank server message is replaced by a generic failure text. This path uses the server
        // message directly rather than one of the ai*ErrorText mappers.
        AiRoleWriteResult(false, code = e.code, message = e.serverMessage.ifBlank { "操作失败，请稍后重试" })
    } catch (e: Exception) {
        AppLogger.e("AiRoleApi", "$op 异常: ${e.message}", e)
        AiRoleWriteResult(false, code = -1, message = "网络异常，请稍后重试")
    }

    /** 解析分页响应：取 data.list（数组）+ data.total；列表任一项解析失败则整体为空。 */
    private inline fun <reified T> parsePageList(
        resp: ApiResponse,
        page: Int,
        pageSize: Int,
    ): Pair<List<T>, Boolean> {
        // T is reified so decodeFromJsonElement can resolve its serializer at each call site.
        // Missing data gives an empty list and false, decoding is all-or-nothing, and hasMore uses
        // the same Long product as getPlaza.
        val data = resp.dataElement() as? JsonObject ?: return emptyList<T>() to false
        val items = (data["list"] as? JsonArray)
            ?.let { list -> runCatching { list.map { json.decodeFromJsonElement<T>(it) } }.getOrElse { emptyList() } }
            .orEmpty()
        val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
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
        // Same steps as parsePageList, with total as the third element, 0 when missing.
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
        /**
         * Ok carries the raw data object for the caller to read; Failed carries the code and the
         * already mapped message. Because the interface is sealed, genImage and genText can use
         * when without an else branch.
         */
        data class Ok(val data: JsonObject) : GenOutcome
        data class Failed(val code: Int, val message: String) : GenOutcome
    }
}
