package com.telravo.app.api

import com.telravo.app.api.model.AiRoleDraft
import com.telravo.app.api.model.AiRoleGenTextResult
import com.telravo.app.api.model.AiRoleWriteResult
import com.telravo.app.api.model.AiVoiceOption
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object AiRoleApi {

    private const val TAG = "AiRoleApi"

    /**
     * 置顶 / 取消置顶一条 AI 会话（/ai/role/conversations/pin）。
     * role_id 为 AI 角色 ID；value 真为置顶、假为取消置顶。
     * 成功返回 true，失败返回 false；静默不弹 toast（由调用方决定提示）。
     */
    suspend fun setConversationPinned(roleId: String, pinned: Boolean): Boolean {
        // A blank roleId returns false without sending a request.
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
        // A blank roleId returns without sending anything. Request errors are not caught here and
        // reach the caller.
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
            val resp: ApiResponse = ToolsRequest.get("/ai/role/voices", showError = false)
            // A data payload that is not an object, or one without a list array, yields an empty
            // list rather than an error.
            val data = resp.dataElement() as? JsonObject ?: return emptyList()
            val list = data["list"] as? JsonArray ?: return emptyList()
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
        return write("create", draft.toBody()) { data ->
            val roleId = data["role_id"]?.jsonPrimitive?.content ?: ""
            // A success response with a blank role_id is reported as a failure with code 500, so
            // callers never get an empty ID.
            if (roleId.isBlank()) {
                if (AppConfig.App.debug) {
                    println("🟡 [AiRoleApi] 创建成功但未返回 role_id")
                }
                AiRoleWriteResult(false, 500, "创建结果异常，请重试")
            } else {
                AiRoleWriteResult(success = true, roleId = roleId)
            }
        }
    }

    suspend fun update(draft: AiRoleDraft): AiRoleWriteResult {
        // A blank roleId fails locally with code 400, and no request is sent.
        if (draft.roleId.isBlank()) {
            return AiRoleWriteResult(false, 400, "缺少角色 ID")
        }
        return write("update", draft.toBody())
    }

    /** 发布 / 取消发布；状态缺失时为 -1。 */
    suspend fun setPublish(roleId: String, publish: Boolean): AiRoleWriteResult {
        return write("publish", mapOf("role_id" to roleId, "publish" to publish)) { data ->
            val publishStatus = data["publish_status"]?.jsonPrimitive?.intOrNull ?: -1
            val auditStatus = data["audit_status"]?.jsonPrimitive?.intOrNull ?: -1
            AiRoleWriteResult(
                success = true,
                publishStatus = publishStatus,
                auditStatus = auditStatus
            )
        }
    }

    suspend fun delete(roleId: String): AiRoleWriteResult {
        return write("delete", mapOf("role_id" to roleId))
    }

    suspend fun polishField(field: String, text: String): AiRoleGenTextResult {
        return genText("polish", field, text)
    }

    suspend fun composeFromIdea(idea: String): AiRoleGenTextResult {
        // Compose targets no single field, so the field is left empty.
        return genText("compose", "", idea)
    }
}
