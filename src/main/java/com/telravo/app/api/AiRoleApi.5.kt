package com.telravo.app.api

import com.telravo.app.api.model.AiRoleAsset
import com.telravo.app.api.model.AiRoleAssetWriteResult
import com.telravo.app.api.model.AiRoleChatResult
import com.telravo.app.api.model.AiRoleChatStreamEvent
import com.telravo.app.api.model.AiRoleChatTurn
import com.telravo.app.api.model.aiRoleAssetErrorText
import com.telravo.app.api.model.aiRoleChatErrorText
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

// ==================== 形象库 & AI角色聊天服务 ====================

object AiRoleApi {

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
            // A missing or non-object data field is treated like an empty library, not as an
            // error.
            if (data !is JsonObject) return Triple(emptyList(), false, 0L)

            val listElement = data["list"] as? JsonArray
            // 列表解析失败时返回空列表，总数照常读取
            val items = listElement?.let { array ->
                runCatching {
                    array.map { json.decodeFromJsonElement(AiRoleAsset.serializer(), it) }
                }.getOrElse { emptyList() }
            } ?: emptyList()
            val total = data["total"]?.jsonPrimitive?.longOrNull ?: 0L
            // Long math keeps page * pageSize from overflowing Int. Example: page 2, pageSize 20,
            // total 45 gives 40 < 45, so hasMore is true; page 3 gives 60, so false.
            val hasMore = page.toLong() * pageSize < total
            Triple(items, hasMore, total)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the coroutine still stops; the generic Exception catch below
            // would otherwise swallow it.
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] 形象库列表失败 code=${e.code} msg=${e.serverMessage}")
            }
            // API failures return the same empty Triple as an empty library, so callers cannot
            // tell the two apart.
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
        // Blank input is rejected locally with 400 before any request is made.
        if (url.isBlank()) return AiRoleAssetWriteResult(false, 400, "图片地址为空")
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
        return assetWrite("assets/delete", mapOf("asset_id" to assetId)) {
            AiRoleAssetWriteResult(ok = true)
        }
    }

    private fun parseAsset(data: JsonObject): AiRoleAsset? {
        val asset = runCatching { json.decodeFromJsonElement(AiRoleAsset.serializer(), data) }.getOrNull()
        // An asset with a blank id counts as unparseable.
        return if (asset?.assetId?.isNotBlank() == true) asset else null
    }

    private suspend fun assetWrite(
        op: String,
        body: Map<String, Any>,
        onSuccess: (JsonObject) -> AiRoleAssetWriteResult,
    ): AiRoleAssetWriteResult {
        return try {
            val response = ToolsRequest.post("/ai/role/$op", body, false)
            // If data is not a JSON object, jsonObject throws, and the generic catch reports it as
            // code -1.
            onSuccess(response.dataElement().jsonObject)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [AiRoleApi] $op 失败 code=${e.code} msg=${e.serverMessage}")
            }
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
        if (roleId.isBlank()) return AiRoleChatResult(false, 400, "缺少角色 ID")
        return try {
            val response = ToolsRequest.post(
                "/ai/role/chat",
                mapOf("role_id" to roleId, "text" to text, "image_url" to imageUrl),
                false,
                timeoutMs = 45_000L,
            )
            val turn = runCatching {
                json.decodeFromJsonElement(AiRoleChatTurn.serializer(), response.dataElement().jsonObject)
            }.getOrNull()
            // A call counts as sent only if the AI reply has a positive id; a 2xx response without
            // one becomes a 502 result.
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
            // Code -1 marks failures that carry no server code, such as network or parse errors.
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
        // Unlike the other calls, this one throws rather than returning a result, so callers must
        // catch ApiException.
        if (roleId.isBlank()) throw ApiException(400, "缺少角色 ID")
        ToolsRequest.postStream(
            path = "/ai/role/chat/stream",
            body = mapOf("role_id" to roleId, "text" to text, "image_url" to imageUrl),
        ) { dataJson ->
            val event = runCatching {
                json.decodeFromString(AiRoleChatStreamEvent.serializer(), dataJson)
            }.getOrNull() ?: return@postStream
            onEvent(event)
        }
    }

}
