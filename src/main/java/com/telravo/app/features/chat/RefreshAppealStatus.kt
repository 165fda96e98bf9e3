package com.telravo.app.features.chat

import com.telravo.app.core.network.ToolsRequest
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 刷新申诉状态（群屏蔽场景）
 * 由 SM 调用 GET /my/group-ban-appeal/status?group_id=GID 更新 appealStatus/appealRejectReason
 * silent=true 时不改变 appealLoading
 */
internal suspend fun ChatScreenModel.refreshAppealStatus(rawGroupId: String, silent: Boolean) {
    try {
        // showError = false keeps failures quiet. A thrown error falls to the empty catch, so the
        // status shown so far stays.
        val resp = ToolsRequest.get(
            "/my/group-ban-appeal/status",
            mapOf("group_id" to rawGroupId),
            false,
        )
        val data = resp.dataElement().jsonObject
        // A missing or non-boolean has_appeal counts as no appeal, which clears both fields.
        val hasAppeal = data["has_appeal"]?.jsonPrimitive?.booleanOrNull ?: false
        if (hasAppeal) {
            _appealStatus.value = data["status"]?.jsonPrimitive?.content ?: ""
            _appealRejectReason.value = data["reject_reason"]?.jsonPrimitive?.contentOrNull ?: ""
        } else {
            _appealStatus.value = ""
            _appealRejectReason.value = ""
        }
    } catch (_: Exception) {
        // 接口异常时保持当前状态，不影响用户操作
    } finally {
        // Runs in finally so a failed request still ends loading. Silent refreshes never touch the
        // flag.
        if (!silent) _appealLoading.value = false
    }
}
