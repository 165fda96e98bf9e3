/*
 * Submits user feedback and returns the decoded reply: submit posts the four fields through
 * ToolsRequest, decodes the data element with the response's own parser, and logs the server
 * message only in debug builds.
 */
package com.telravo.app.api

import com.telravo.app.api.model.FeedbackResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 反馈提交 API
 *
 * 端点：
 *   POST {baseUrl}/feedback → 提交反馈（body: {content, images, contact, type}）
 */
object FeedbackApi {
    private const val PREFIX = "/feedback"

    /** 仅在调试模式下输出提示文案 */
    private fun showToast(msg: String) {
        if (AppConfig.App.debug) {
            println("🟢 [FeedbackApi] $msg")
        }
    }

    /** 提交反馈，成功后输出后端返回的提示文案 */
    suspend fun submit(
        content: String,
        images: List<String> = emptyList(),
        contact: String = "",
        type: String = "bug",
        showError: Boolean = true
    ): FeedbackResponse? {
        val resp = ToolsRequest.post(
            PREFIX,
            mapOf("content" to content, "images" to images, "contact" to contact, "type" to type),
            showError = showError
        )
        val data = resp.dataElement().let {
            // A JSON null data element returns null without decoding, so callers treat null as no
            // result; decoding errors are not caught here.
            if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<FeedbackResponse>(it)
        }
        if (data != null) {
            // A blank server message, such as "" or spaces, falls back to the built-in
            // confirmation text.
            showToast(resp.msg.ifBlank { "反馈已提交" })
        }
        return data
    }
}
