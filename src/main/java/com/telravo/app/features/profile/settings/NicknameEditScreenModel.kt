/*
 * Holds the cached local user and a saving flag as state flows, and submits nickname edits through
 * MineApi. On success it reloads the user from the server, posts ProfileUpdated and shows a toast
 * chosen by the result status. Failures are only printed, and only when debug is on. The saving
 * flag blocks overlapping submissions and is cleared in finally.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NicknameEditScreenModel : ScreenModel {

    private val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * 提交昵称修改，根据返回的 ProfileEditResult 提示：
     * - status="pending" → 已提交审核，通过后生效
     * - 其他 → 资料未变化
     */
    fun saveNickname(nickname: String) {
        // Input that is blank, e.g. "   ", or a tap while a save is in flight, returns without
        // changing any state.
        if (_saving.value || nickname.isBlank()) return

        _saving.value = true
        screenModelScope.launch {
            try {
                // If getInfo throws, runCatching swallows it and the old user stays, but the event
                // and the toast still follow.
                MineApi.editNickname(nickname)
                    .onSuccess { result ->
                        // 不论立即生效还是入审核队列，本地缓存可能都需要重新拉一次以对齐昵称变化
                        runCatching { MineApi.getInfo() }
                            .onSuccess { user ->
                                _user.value = user
                            }
                        AppEventBus.post(AppEvent.ProfileUpdated)   // 通知资料已更新
                        AppToast.show(
                            if (result.status == "pending") "已提交审核，通过后生效" else "资料未变化"
                        )
                    }
                    .onFailure { e ->
                        if (AppConfig.App.debug) {
                            println("\uD83D\uDFE1 [$TAG] " + "editNickname 失败: ${e.message}")
                        }
                    }
            } finally {
                // This runs even if editNickname throws or the scope is cancelled, so saving is
                // never left true.
                _saving.value = false
            }
        }
    }

    companion object {
        private const val TAG = "NicknameEditScreenModel"
    }
}
