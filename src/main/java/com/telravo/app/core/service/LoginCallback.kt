/*
 * Adapts the SDK login callback to a (success, message) lambda, and on success sets OpenIMService
 * state for the connection that follows.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMLoginCallback

/**
 * localOnly picks the offline path: on success it leaves _state unchanged, while the network path
 * sets CONNECTING until onConnectSuccess moves it to CONNECTED.
 */
internal class LoginCallback(
    private val localOnly: Boolean,
    private val onResult: (Boolean, String) -> Unit
) : OpenIMLoginCallback {
    /**
     * The data argument is not read. Both branches reset _hasSyncFinished, so only a later
     * onSyncServerFinish sets it to true again.
     */
    override fun onSuccess(data: String?) {
        if (localOnly) {
            // 本地库登录成功，但 SDK 尚未连 WebSocket：state 不变，hasSyncFinished 置 false。
            OpenIMService._hasSyncFinished = false
            if (AppConfig.App.debug) println("🟢 [OpenIMService] 本地库登录成功（离线只读可用）loginStatus=${OpenIMService.loginStatus()} state=${OpenIMService._state}，等待网络恢复建连")
            onResult(true, "本地登录成功")
        } else {
            // 网络登录已受理：标 CONNECTING 等 WebSocket；onConnectSuccess 回调推进到 CONNECTED
            OpenIMService._state = OpenIMService.State.CONNECTING
            OpenIMService._hasSyncFinished = false
            if (AppConfig.App.debug) println("🟢 [OpenIMService] login 已受理，等待 WebSocket 建连 loginStatus=${OpenIMService.loginStatus()} state=${OpenIMService._state}")
            onResult(true, "登录成功")
        }
    }

    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) println("🟡 [OpenIMService] login 失败 code=$code error=$error")
        // The failure message joins the code and the text with a colon, so code 5 gives "5:"
        // followed by the error; no state is changed.
        onResult(false, "$code:$error")
    }
}
