/*
 * Wraps three calls to the "/ai/voice" endpoints made through ToolsRequest, and no state is kept
 * between them. start turns every outcome into an AiVoiceStartResult instead of throwing: a 409
 * ApiException becomes a conflict result, and other ApiExceptions or unsuccessful responses become
 * error results with a fallback message. A successful start response is accepted only when roomId,
 * rtcToken and rtcAppId are all non-blank. stop and status catch ApiException and return false or
 * null.
 */
package com.telravo.app.api

import com.telravo.app.api.model.AiVoiceStartResponse
import com.telravo.app.api.model.AiVoiceStartResult
import com.telravo.app.api.model.AiVoiceStatusResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

object AiVoiceApi {

    private const val PREFIX = "/ai/voice"

    /**
     * 启动 AI 语音陪聊任务。
     * @return 成功时返回启动参数；
     *         409 冲突时返回 conflict = true 的结果；
     *         其他失败返回带错误信息的结果。
     */
    suspend fun start(roleId: String = "", showError: Boolean = false): AiVoiceStartResult {
        // A blank roleId sends an empty map, so no role_id key is posted; for example, roleId = "
        // " gives {}.
        val body: Map<String, String> = if (roleId.isBlank()) emptyMap() else mapOf("role_id" to roleId)
        val resp = try {
            ToolsRequest.post("$PREFIX/start", body, showError = showError)
        } catch (e: ApiException) {
            when (e.code) {
                // The conflict path returns straight from start and passes the server message
                // through as-is, even when it is blank, unlike the fallback used in the else
                // branch.
                409 -> return AiVoiceStartResult(null, true, e.serverMessage)
                else -> {
                    if (AppConfig.App.debug) {
                        println("🟡 [AiVoiceApi] start 失败: code=${e.code} msg=${e.serverMessage}")
                    }
                    return AiVoiceStartResult(null, false, e.serverMessage.takeIf { it.isNotBlank() } ?: "AI 语音陪聊启动失败")
                }
            }
        }
        return if (resp.isSuccess) {
            val data = resp.dataElement()
            // A JSON null payload becomes a null startResp, which then fails the completeness
            // check below and is reported as bad data instead of failing in the decoder.
            val startResp = if (data is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<AiVoiceStartResponse>(data)
            // 校验关键字段完整性
            if (startResp == null || startResp.roomId.isBlank() || startResp.rtcToken.isBlank()) {
                if (AppConfig.App.debug) {
                    println("🟡 [AiVoiceApi] start 返回数据不完整: $startResp")
                }
                return AiVoiceStartResult(null, false, "服务端返回数据异常，请稍后重试")
            }
            // 校验 rtc_app_id 是否存在
            if (startResp.rtcAppId.isBlank()) {
                if (AppConfig.App.debug) {
                    println("🟡 [AiVoiceApi] 服务端未下发 rtc_app_id，后端很可能不是最新版本")
                }
                return AiVoiceStartResult(null, false, "服务端未下发 RTC AppID（后端版本过旧）")
            }
            // Only this single-argument constructor call marks success; every other path passes a
            // null payload.
            AiVoiceStartResult(startResp)
        } else {
            // A non-success envelope uses the server msg when it is not blank, otherwise the fixed
            // start-failure text.
            AiVoiceStartResult(
                null, false,
                resp.msg.takeIf { it.isNotBlank() } ?: "AI 语音陪聊启动失败"
            )
        }
    }

    /**
     * 停止 AI 语音陪聊任务。
     * @return true=请求成功, false=请求失败
     */
    suspend fun stop(): Boolean = try {
        // Only ApiException is caught here, so any other exception from the post reaches the
        // caller.
        val resp = ToolsRequest.post("$PREFIX/stop", data = emptyMap<String, String>(), showError = false)
        resp.isSuccess
    } catch (e: ApiException) {
        if (AppConfig.App.debug) {
            println("🟡 [AiVoiceApi] stop 失败: code=${e.code} msg=${e.serverMessage}")
        }
        false
    }

    /**
     * 查询当前 AI 语音陪聊任务状态。
     * @return 状态对象，无数据或请求失败时为 null
     */
    suspend fun status(): AiVoiceStatusResponse? = try {
        val resp = ToolsRequest.get("$PREFIX/status", showError = false)
        if (resp.isSuccess) {
            val data = resp.dataElement()
            // A success response with JSON null data is reported as null, the same as a failed
            // query.
            if (data is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<AiVoiceStatusResponse>(data)
        } else null
    } catch (e: ApiException) {
        if (AppConfig.App.debug) {
            println("🟡 [AiVoiceApi] status 查询失败: ${e.serverMessage}")
        }
        null
    }
}
