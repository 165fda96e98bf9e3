package com.telravo.app.api

import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.AiRoleConversation
import com.telravo.app.api.model.AiRoleDetail
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

object AiRoleApi {

    /** 角色详情；role_id 为空 / 请求失败返回 null */
    suspend fun getDetail(roleId: String): AiRoleDetail? {
        if (roleId.isBlank()) return null
        // Only ApiException is caught here; any other exception reaches the caller.
        return try {
            val response = ToolsRequest.get("/ai/role/detail", mapOf("role_id" to roleId), false)
            val dataEl = response.dataElement()
            // A JSON null in data means the role does not exist, so no decode is attempted.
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
        val dataObj = response.dataElement() as? JsonObject ?: return emptyList()
        val arr = dataObj["list"] as? JsonArray ?: return emptyList()
        // Each entry is decoded on its own; a malformed entry is dropped rather than failing the
        // whole list.
        return arr.mapNotNull { el ->
            runCatching {
                val obj = el.jsonObject
                val card = json.decodeFromJsonElement(AiRoleCard.serializer(), el)
                AiRoleConversation(
                    card = card,
                    lastText = obj["last_text"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                    lastTimeMillis = (obj["last_time_unix"]?.jsonPrimitive?.longOrNull ?: 0L) * 1000L,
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
        // Blanks and duplicates are removed first; if nothing remains, no request is sent.
        val ids = roleIds.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return
        try {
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
        if (roleId.isBlank()) return false
        try {
            ToolsRequest.post("/ai/role/conversations/hide", mapOf("role_id" to roleId, "value" to hidden), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLogger.crash("AiRoleApi", "移出 AI 会话失败 role=$roleId hidden=$hidden: ${e.message}")
            return false
        }
        // True only when the post completed without throwing.
        return true
    }

}
