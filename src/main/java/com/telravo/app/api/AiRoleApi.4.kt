package com.telravo.app.api

import com.telravo.app.api.model.AiRoleGenImageResult
import com.telravo.app.api.model.AiRoleGenTextResult
import com.telravo.app.api.model.AiRoleVoiceResult
import com.telravo.app.api.model.aiRoleGenErrorText
import com.telravo.app.api.model.aiRoleVoiceErrorText
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.util.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 「新建 AI 角色」工具端点。
 *
 * - [genImage] / [genText] 走 `POST /ai/role/gen_image|gen_text`。
 * - [transcribeVoice] 走 `POST /ai/role/voice/asr`。
 * - ApiException 归一成返回值里的 ok=false + 中文 message。
 */
object AiRoleApi {

    suspend fun genImage(prompt: String): AiRoleGenImageResult {
        // Image generation gets 120 s; text generation passes null and keeps ToolsRequest's
        // default.
        val outcome = genCall("gen_image", mapOf("prompt" to prompt), timeoutMs = 120_000)
        return when (outcome) {
            is GenOutcome.Failed -> AiRoleGenImageResult(false, code = outcome.code, message = outcome.message)
            is GenOutcome.Ok -> {
                val url = outcome.data.str("url")
                // A successful call with a missing, null or blank url is still reported as a
                // failure, using code 502.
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
        val body = buildMap<String, Any> {
            put("mode", mode)
            // A blank field is left out of the body rather than sent as an empty string.
            if (field.isNotBlank()) put("field", field)
            put("text", text)
        }
        val outcome = genCall("gen_text", body)
        return when (outcome) {
            is GenOutcome.Failed -> AiRoleGenTextResult(false, code = outcome.code, message = outcome.message)
            is GenOutcome.Ok -> {
                val d = outcome.data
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
            // If data is not a JSON object, jsonObject throws, and the generic catch below maps
            // that to Failed(-1).
            val data = ToolsRequest.post(path = "/ai/role/$op", body = body, false, timeoutMs = timeoutMs).dataElement().jsonObject
            GenOutcome.Ok(data)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            AppLogger.d("AiRoleApi", "$op 失败 code=${e.code} msg=${e.serverMessage}")
            GenOutcome.Failed(e.code, aiRoleGenErrorText(e.code, e.serverMessage))
        } catch (e: Exception) {
            AppLogger.e("AiRoleApi", "$op 异常: ${e.message}", e)
            // -1 marks failures that are not ApiException; there is no server message to pass on.
            GenOutcome.Failed(-1, aiRoleGenErrorText(-1, ""))
        }

    /**
     * 语音转文字：把录音整体上传到 `/ai/role/voice/asr`，返回识别出的 text。
     */
    suspend fun transcribeVoice(audio: ByteArray, fileName: String): AiRoleVoiceResult {
        // Empty audio returns 400 locally and is never uploaded.
        if (audio.isEmpty()) return AiRoleVoiceResult(false, null, code = 400, message = "没有录到声音")
        return try {
            val data = ToolsRequest.upload(
                path = "/ai/role/voice/asr", fileBytes = audio, fileName = fileName, false, timeoutMs = 60_000,
            ).dataElement().jsonObject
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
     * A missing key or a JSON null both yield "", so callers test with isBlank rather than null.
     */
    private fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull ?: ""
}
