/*
 * Holds the state for a screen that binds or changes the user's phone number, exposed as read-only
 * StateFlows the UI collects. The expected order is sendCode, which requests a code and starts a
 * 60-second countdown, then confirmChange, which submits phone and code and reloads the user. Busy
 * flags guard both calls against repeat taps, and all work runs in screenModelScope so it is
 * cancelled with the model.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AuthApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException

// 换手机号 / 绑定手机号 ScreenModel
class PhoneChangeScreenModel(private val bindMode: Boolean = false) : ScreenModel {

    /**
     * Seeded from the cached user so a number can show before any request; replaced only after a
     * successful getInfo in confirmChange.
     */
    private val _user = MutableStateFlow<LocalUser?>(MineApi.cachedLocalUser)
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _codeSending = MutableStateFlow(false)
    val codeSending: StateFlow<Boolean> = _codeSending.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _testVerifyCode = MutableStateFlow("")
    val testVerifyCode: StateFlow<String> = _testVerifyCode.asStateFlow()

    private var countdownJob: Job? = null

    /** 返回脱敏的当前手机号（未绑定时返回"未绑定"） */
    fun currentMaskedPhone(): String {
        // In bind mode the cached user is ignored entirely.
        if (bindMode) return "未绑定"
        val u = _user.value
        if (u == null || !u.phoneBound) return "未绑定"
        val phone = u.phone ?: return "未绑定"
        // Example: "138-1234-5678" becomes "13812345678" and then "138****5678"; fewer than seven
        // digits returns the raw string unmasked.
        val digits = phone.replace(Regex("\\D"), "")
        if (digits.length < 7) return phone
        return "${digits.substring(0, 3)}****${digits.substring(digits.length - 4)}"
    }

    fun sendCode(phone: String) {
        // Ignores the call while a send is in flight or when the input is shorter than 11
        // characters; no other format check is made.
        if (_codeSending.value || phone.length < 11) return
        _codeSending.value = true
        screenModelScope.launch {
            try {
                val resp = MineApi.sendCode(phone, "6")
                AppToast.show("验证码已发送")
                // A blank verifyCode leaves any earlier value in place.
                if (resp.verifyCode.isNotBlank()) {
                    _testVerifyCode.value = resp.verifyCode
                }
                startCountdown()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                AppToast.show("发送失败，请重试")
            } finally {
                // Reset in finally so neither a failure nor a cancellation leaves sending stuck
                // on.
                _codeSending.value = false
            }
        }
    }

    private fun startCountdown() {
        // Cancelling the old job first lets a resend restart at 60 without two loops decrementing
        // the same counter.
        countdownJob?.cancel()
        _countdown.value = 60
        countdownJob = screenModelScope.launch {
            while (_countdown.value > 0) {
                delay(1000L)
                _countdown.value -= 1
            }
        }
    }

    /** 确认换绑 / 绑定 */
    fun confirmChange(phone: String, code: String) {
        // Requires at least 11 phone characters and 4 code characters.
        if (_saving.value || phone.length < 11 || code.length < 4) return
        _saving.value = true
        screenModelScope.launch {
            try {
                AuthApi.changePhone(phone, code)
                AppToast.show(if (bindMode) "手机号绑定成功" else "手机号修改成功")
                // 刷新本地用户信息
                val result = runCatching { MineApi.getInfo() }
                if (result.isSuccess) {
                    _user.value = result.getOrNull()
                }
            } catch (_: Exception) {
                // 失败时静默忽略，仅恢复保存状态
            } finally {
                _saving.value = false
            }
        }
    }
}
