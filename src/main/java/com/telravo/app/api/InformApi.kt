/*
 * Wraps the reporting endpoints as suspend calls over ToolsRequest: one set under /report and
 * another under /inform and /group/inform. Read calls take the response's data element, treat
 * JsonNull as no data, and decode it with the response's own jsonParser into ReportReasonList or
 * InformCheckResult. fetchReasons and checkStatusUnified turn every failure except cancellation
 * into an empty list or null. checkStatus and the post methods let errors reach the caller. No
 * state is kept between calls.
 */
package com.telravo.app.api

import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonNull

/**
 * 举报相关的Api
 */
object InformApi {

    /**
     * 拉取举报原因列表
     * @param targetType 目标类型
     */
    suspend fun fetchReasons(targetType: String): List<ReportReasonItem> {
        return try {
            val response: ApiResponse = ToolsRequest.get("/report/reasons", mapOf("targetType" to targetType), false)
            val element = response.dataElement()
            // A JSON null data field means there are no reasons, and it becomes an empty list
            // below, the same as a decoded object without a list.
            val reasons = if (element is JsonNull) {
                null
            } else {
                response.jsonParser.decodeFromJsonElement(ReportReasonList.serializer(), element)
            }
            reasons?.list ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any network or decoding failure yields an empty list, so callers cannot tell a
            // failure apart from having no reasons.
            emptyList()
        }
    }

    /**
     * 统一前置检测：判断指定目标当前是否可被举报
     * @param targetType 目标类型
     * @param targetId 目标ID
     * @return InformCheckResult / null（null表示检测失败或无数据）
     */
    suspend fun checkStatusUnified(
        targetType: String,
        targetId: String,
    ): InformCheckResult? {
        return try {
            val response: ApiResponse = ToolsRequest.get(
                "/report/check",
                mapOf("targetType" to targetType, "targetId" to targetId),
                false
            )
            val element = response.dataElement()
            // Null comes back both for JsonNull data and, through the catch, for any failure.
            if (element is JsonNull) {
                null
            } else {
                response.jsonParser.decodeFromJsonElement(InformCheckResult.serializer(), element)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 统一举报入口
     * @param targetType 目标类型
     * @param targetId 目标ID
     * @param reasonCodes 原因code数组
     * @param reasonText 自定义原因文本
     * @param content 补充说明
     * @param images 证据图URL数组
     * @param contact 联系方式
     */
    suspend fun report(
        targetType: String,
        targetId: String,
        reasonCodes: List<String>,
        reasonText: String = "",
        content: String = "",
        images: List<String> = emptyList(),
        contact: String = "",
    ) {
        // Every field is sent even when left at its empty default, and with no catch here, request
        // failures reach the caller.
        ToolsRequest.post("/report", mapOf(
            "targetType" to targetType,
            "targetId" to targetId,
            "reasonCodes" to reasonCodes,
            "reasonText" to reasonText,
            "content" to content,
            "images" to images,
            "contact" to contact,
        ), false)
    }

    /**
     * 检测指定目标的举报状态
     * @param targetType 目标类型
     * @param targetId 目标ID
     * @return InformCheckResult / null（null表示无数据）
     */
    suspend fun checkStatus(targetType: String, targetId: String): InformCheckResult? {
        // Unlike checkStatusUnified, this sends the keys type and target_id and has no catch, so
        // network and decoding errors propagate.
        val response: ApiResponse = ToolsRequest.get(
            "/inform/check",
            mapOf("type" to targetType, "target_id" to targetId),
            false
        )
        val element = response.dataElement()
        if (element is JsonNull) {
            return null
        }
        return response.jsonParser.decodeFromJsonElement(InformCheckResult.serializer(), element)
    }

    /**
     * 举报用户
     * @param targetId 被举报用户ID
     * @param informType 举报类型
     * @param content 举报描述
     * @param images 证据图片URL列表
     * @param showError 请求失败时是否提示错误
     */
    suspend fun reportUser(targetId: Long, informType: Int, content: String = "", images: List<String> = emptyList(), showError: Boolean = true) {
        // Same body as reportGroup except for the ID key and its Long type, and showError is
        // passed straight through to the request.
        ToolsRequest.post("/inform/user", mapOf(
            "targetId" to targetId,
            "informType" to informType,
            "content" to content,
            "images" to images
        ), showError)
    }

    /**
     * 举报群
     * @param groupId 群ID
     * @param informType 举报类型
     * @param content 举报描述
     * @param images 证据图片URL列表
     * @param showError 请求失败时是否提示错误
     */
    suspend fun reportGroup(groupId: String, informType: Int, content: String = "", images: List<String> = emptyList(), showError: Boolean = true) {
        ToolsRequest.post("/group/inform", mapOf(
            "groupId" to groupId,
            "informType" to informType,
            "content" to content,
            "images" to images
        ), showError)
    }
}
