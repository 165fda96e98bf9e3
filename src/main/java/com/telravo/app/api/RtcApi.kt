/*
 * Wraps the five /rtc call endpoints. Each endpoint is posted through ToolsRequest, and its reply
 * or ApiException becomes a result object, a nullable response or a Boolean. Initiate and answer
 * also send the platform and device ID. Failures are sorted by code: 409 marks a busy callee or a
 * call already answered elsewhere, and 404 marks a room that is gone, which reject and hangup may
 * count as success. The shorthands at the bottom fill in the current account's server user ID.
 * invite and accept also post AppEvent.RtcTokenReceived on AppEventBus, so the token reaches
 * listeners without the caller forwarding it.
 */
package com.telravo.app.api

import com.telravo.app.api.model.CallType
import com.telravo.app.api.model.RtcAnswerCallResponse
import com.telravo.app.api.model.RtcAnswerResult
import com.telravo.app.api.model.RtcGetTokenResponse
import com.telravo.app.api.model.RtcInitiateCallResponse
import com.telravo.app.api.model.RtcInitiateResult
import com.telravo.app.api.model.SessionType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.DeviceInfo
import kotlinx.serialization.json.JsonNull

/**
 * RTC 音视频通话 API
 *
 * 接口：
 * 1. initiate_call — 发起通话
 * 2. get_token     — 获取 Token
 * 3. answer_call   — 接听通话
 * 4. reject_call   — 拒绝通话
 * 5. hangup_call   — 挂断通话
 */
object RtcApi {

    private const val PREFIX = "/rtc"

    /**
     * Delegates to the top-level platform object's device header, so the platform string and the
     * deviceID prefix always come from the same source.
     */
    private fun getPlatform(): String {
        return com.telravo.app.getPlatform().getDeviceHeader()
    }

    /**
     * The platform prefix is added only when DeviceInfo.deviceId is non-empty, so an empty ID
     * stays empty instead of becoming a bare prefix. For example, platform "P" and ID "abc" give
     * "P_abc".
     */
    fun getDeviceID(): String {
        var deviceID = DeviceInfo.deviceId
        if (deviceID.isNotEmpty()) {
            deviceID = getPlatform() + "_" + deviceID
        }
        return deviceID
    }

    /**
     * 发起通话
     * @return RtcInitiateResult 包含响应数据或错误信息
     */
    suspend fun initiateCall(
        inviterID: String,
        inviteeIDs: List<String>,
        callType: CallType,
        sessionType: SessionType = SessionType.SINGLE,
        groupID: String = "",
        showError: Boolean = true,
    ): RtcInitiateResult {
        // groupID defaults to an empty string, so single calls still send the key. inviteeIDs is
        // sent as a list even when it holds one user.
        val params = mapOf(
            "inviterID" to inviterID,
            "inviteeIDs" to inviteeIDs,
            "callType" to callType.value,
            "sessionType" to sessionType.value,
            "groupID" to groupID,
            "platform" to getPlatform(),
            "deviceID" to getDeviceID(),
        )
        return try {
            val resp = ToolsRequest.post("$PREFIX/initiate_call", params, showError = false)
            if (resp.isSuccess) {
                val element = resp.dataElement()
                // A success whose data is JSON null still returns a result with a null response
                // and no error text. invite treats that case as a failure.
                val data = if (element is JsonNull) {
                    null
                } else {
                    resp.jsonParser.decodeFromJsonElement(RtcInitiateCallResponse.serializer(), element)
                }
                if (AppConfig.App.debug) {
                    println("🟢 [RtcApi] 发起呼叫成功 roomID=${data?.roomID} needAnswerAPI=${data?.needAnswerAPI}")
                }
                RtcInitiateResult(response = data)
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [RtcApi] 发起呼叫失败 code=${resp.code}: ${resp.msg}")
                }
                // A blank server message is replaced by the default failure text, so callers
                // always get something to show.
                RtcInitiateResult(errorMsg = resp.msg.ifBlank { "呼叫失败" })
            }
        } catch (e: ApiException) {
            // A 409 is taken as a busy callee. The server message is passed through unchanged,
            // even when blank.
            if (e.code == 409) {
                if (AppConfig.App.debug) {
                    println("🟢 [RtcApi] 发起呼叫忙线: ${e.serverMessage}")
                }
                RtcInitiateResult(isBusy = true, errorMsg = e.serverMessage)
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [RtcApi] 发起呼叫失败 code=${e.code}: ${e.serverMessage}")
                }
                RtcInitiateResult(errorMsg = e.serverMessage.ifBlank { "呼叫失败" })
            }
        }
    }

    /**
     * 获取 Token
     */
    suspend fun getToken(roomID: String, userID: String, userName: String = "", showError: Boolean = true): RtcGetTokenResponse? {
        // The caller's showError is passed through here. Null is returned for a failed reply, a
        // JSON-null payload or an ApiException, so callers cannot tell these cases apart.
        return try {
            val resp = ToolsRequest.post(
                "$PREFIX/get_token",
                mapOf("roomID" to roomID, "userID" to userID, "userName" to userName),
                showError,
            )
            if (resp.isSuccess) {
                if (AppConfig.App.debug) {
                    println("🟢 [RtcApi] 获取 Token 成功 roomID=$roomID")
                }
                val element = resp.dataElement()
                if (element is JsonNull) {
                    null
                } else {
                    resp.jsonParser.decodeFromJsonElement(RtcGetTokenResponse.serializer(), element)
                }
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [RtcApi] 获取 Token 失败: ${resp.msg}")
                }
                null
            }
        } catch (e: ApiException) {
            if (AppConfig.App.debug) {
                println("🟡 [RtcApi] 获取 Token 失败: ${e.serverMessage}")
            }
            null
        }
    }

    /**
     * 接听通话
     * @return RtcAnswerResult 包含响应数据或错误信息
     */
    suspend fun answerCall(roomID: String, userID: String, showError: Boolean = true): RtcAnswerResult {
        return try {
            val resp = ToolsRequest.post(
                "$PREFIX/answer_call",
                mapOf(
                    "roomID" to roomID,
                    "userID" to userID,
                    "platform" to getPlatform(),
                    "deviceID" to getDeviceID(),
                ),
                showError = false,
            )
            if (resp.isSuccess) {
                val element = resp.dataElement()
                val data = if (element is JsonNull) {
                    null
                } else {
                    resp.jsonParser.decodeFromJsonElement(RtcAnswerCallResponse.serializer(), element)
                }
                if (AppConfig.App.debug) {
                    println("🟢 [RtcApi] 接听成功 roomID=$roomID")
                }
                RtcAnswerResult(response = data)
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [RtcApi] 接听失败 code=${resp.code}: ${resp.msg}")
                }
                RtcAnswerResult(errorMsg = resp.msg.ifBlank { "接听失败" })
            }
        } catch (e: ApiException) {
            // 409 means another device or user already took the call, and 404 means the room no
            // longer exists. Both set dedicated flags so the caller can dismiss the call UI
            // instead of showing a plain error. Any other code falls back to the generic failure
            // text.
            when (e.code) {
                409 -> {
                    if (AppConfig.App.debug) {
                        println("🟢 [RtcApi] 接听被抢答 roomID=$roomID: ${e.serverMessage}")
                    }
                    RtcAnswerResult(isAnsweredElsewhere = true, errorMsg = e.serverMessage)
                }
                404 -> {
                    if (AppConfig.App.debug) {
                        println("🟢 [RtcApi] 接听失败房间不存在 roomID=$roomID")
                    }
                    RtcAnswerResult(isRoomGone = true, errorMsg = e.serverMessage)
                }
                else -> {
                    if (AppConfig.App.debug) {
                        println("🟡 [RtcApi] 接听失败 code=${e.code}: ${e.serverMessage}")
                    }
                    RtcAnswerResult(errorMsg = e.serverMessage.ifBlank { "接听失败" })
                }
            }
        }
    }

    /**
     * 拒绝通话
     * 房间不存在 (404) 也视为成功。
     */
    suspend fun rejectCall(roomID: String, userID: String, reason: String = "decline"): Boolean {
        return try {
            val resp = ToolsRequest.post(
                "$PREFIX/reject_call",
                mapOf("roomID" to roomID, "userID" to userID, "reason" to reason),
                showError = false,
            )
            // A 404 counts as success whether it comes back as a response code or as an
            // ApiException. Rejecting a call whose room has already ended therefore returns true.
            val ok = resp.isSuccess || resp.code == 404
            if (AppConfig.App.debug) {
                println("🟢 [RtcApi] 拒绝通话 roomID=$roomID ok=$ok code=${resp.code}")
            }
            ok
        } catch (e: ApiException) {
            val ok = e.code == 404
            if (AppConfig.App.debug) {
                println("🟢 [RtcApi] 拒绝通话 roomID=$roomID ok=$ok code=${e.code}")
            }
            ok
        }
    }

    /**
     * 挂断通话
     */
    suspend fun hangupCall(roomID: String, userID: String): Boolean {
        return try {
            val resp = ToolsRequest.post(
                "$PREFIX/hangup_call",
                mapOf("roomID" to roomID, "userID" to userID),
                showError = false,
            )
            // Only isSuccess counts from a normal response. A 404 counts as success only when it
            // arrives as an ApiException.
            val ok = resp.isSuccess
            if (AppConfig.App.debug) {
                println("🟢 [RtcApi] 挂断通话 roomID=$roomID ok=$ok code=${resp.code}")
            }
            ok
        } catch (e: ApiException) {
            val ok = e.code == 404
            if (AppConfig.App.debug) {
                println("🟢 [RtcApi] 挂断通话 roomID=$roomID ok=$ok code=${e.code}")
            }
            ok
        }
    }

    // ==================== 通话管理器使用的简写（当前账号为发起 / 接听方） ====================

    val deviceID: String
        /**
         * The JvmName is needed because the property's default getter would be named getDeviceID()
         * on the JVM, which clashes with the function of the same signature above.
         */
        @JvmName("deviceIDProperty") get() = getDeviceID()

    /**
     * Every shorthand below acts as the account that AccountManager reports as current, so the
     * same call can resolve to a different user after an account switch.
     */
    private fun selfID(): String = AccountManager.getCurrentServerUserId()

    /** 单聊呼叫；失败时抛出并带错误文案 */
    suspend fun invite(peerUserID: String, callType: String): RtcInitiateCallResponse {
        // Single-session call to one peer. A busy callee, any other failure, or a success with no
        // data throws IllegalStateException carrying the error text, or the default text if that
        // is blank.
        val result = initiateCall(selfID(), listOf(peerUserID), CallType.from(callType))
        val response = result.response ?: throw IllegalStateException(result.errorMsg.ifBlank { "呼叫失败" })
        // The token event is posted before returning, so listeners receive the wsURL and token
        // even if the caller ignores the result.
        AppEventBus.post(AppEvent.RtcTokenReceived(response.wsURL, response.token))
        return response
    }

    /**
     * Returns the full RtcAnswerResult so callers can still check isAnsweredElsewhere and
     * isRoomGone. The token event is posted only when a response was decoded.
     */
    suspend fun accept(roomID: String) = answerCall(roomID, selfID()).also { result ->
        result.response?.let { AppEventBus.post(AppEvent.RtcTokenReceived(it.wsURL, it.token)) }
    }

    suspend fun reject(roomID: String) = rejectCall(roomID, selfID())

    suspend fun release(roomID: String) = hangupCall(roomID, selfID())

    /** 发起群通话；失败返回 null */
    suspend fun startGroupCall(groupID: String, inviteeIDs: List<String>, callType: String): RtcInitiateCallResponse? =
        initiateCall(selfID(), inviteeIDs, CallType.from(callType), SessionType.GROUP, groupID).response

    /** 接听群通话；失败返回 null */
    suspend fun acceptCall(roomID: String): RtcAnswerCallResponse? = answerCall(roomID, selfID()).response

    /** 自由加入群通话：取当前用户的 Token；失败返回 null */
    suspend fun joinCallAsFreeUser(roomID: String, callType: String): RtcGetTokenResponse? = getToken(roomID, selfID())

    /** 加入进行中的群通话；失败返回 null */
    suspend fun joinCall(roomID: String): RtcGetTokenResponse? = getToken(roomID, selfID())
}
