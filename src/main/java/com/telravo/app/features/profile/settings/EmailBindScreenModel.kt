/*
 * Screen model for changing the bound email. sendCode checks the address, asks AuthService for a
 * code and, on success, starts a 60-second countdown. confirmBind sends the address and code to
 * MineApi.setEmail, then reloads the user. The UI reads only the StateFlows, while the saving and
 * codeSending flags block repeat requests while one is running.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 邮箱绑定（修改邮箱）ScreenModel。
 *
 * 流程：
 *   1. sendEmailCode(email, "5") 发送邮箱验证码
 *   2. setEmail(email, code) 绑定，成功后刷新用户信息
 */
class EmailBindScreenModel : ScreenModel {
    /**
     * Starts from MineApi's cached user and is replaced only when getInfo succeeds after a bind.
     */
    internal val _user = MutableStateFlow(MineApi.cachedLocalUser)
    val user = _user.asStateFlow()

    internal val _saving = MutableStateFlow(false)
    val saving = _saving.asStateFlow()

    internal val _codeSending = MutableStateFlow(false)
    val codeSending = _codeSending.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown = _countdown.asStateFlow()
    /**
     * Kept so that starting a new countdown cancels the one still running.
     */
    private var countdownJob: Job? = null

    /**
     * 发送验证码接口返回的 verifyCode（仅在非空时写入），默认空串。
     */
    internal val _testVerifyCode = MutableStateFlow("")
    val testVerifyCode = _testVerifyCode.asStateFlow()

    fun currentEmail(): String = _user.value?.email.orEmpty()

    /** 把当前邮箱中间打码显示：ab***@example.com */
    fun maskedCurrentEmail(): String {
        val raw = currentEmail()
        if (raw.isBlank()) return "未绑定"
        val at = raw.indexOf('@')
        // A result of -1 (no '@') or 0 (leading '@') returns the address unmasked.
        if (at <= 0) return raw
        val name = raw.substring(0, at)
        val head = if (name.length <= 2) name.take(1) else name.take(2)
        return "$head***${raw.substring(at)}"
    }

    fun sendCode(email: String) {
        // If a send is already running and the address is valid, the call does nothing. An invalid
        // address shows the toast below either way.
        if (!_codeSending.value && isEmailValid(email)) {
            _codeSending.value = true
            screenModelScope.launch {
                when (val result = AuthService.sendEmailCode(email.trim(), "5")) {
                    is AuthService.SendCodeResult.Success -> {
                        AppToast.show("验证码已发送，请查收邮件")
                        // A blank verifyCode leaves the earlier value in place.
                        if (result.verifyCode.isNotBlank()) {
                            _testVerifyCode.value = result.verifyCode
                        }
                        startCountdown()
                    }
                    is AuthService.SendCodeResult.Error -> AppToast.show(result.message)
                }
                // Reset after both the success and error branches, so a new request can be made
                // once this one ends.
                _codeSending.value = false
            }
            return
        }
        if (!isEmailValid(email)) {
            AppToast.show("请输入正确的邮箱地址")
        }
    }

    fun confirmBind(email: String, code: String, onSuccess: () -> Unit) {
        if (_saving.value) return
        if (!isEmailValid(email)) { AppToast.show("请输入正确的邮箱地址"); return }
        // Only the length is checked, so any code of four or more characters is sent.
        if (code.length < 4) { AppToast.show("请输入邮箱验证码"); return }
        _saving.value = true
        screenModelScope.launch {
            try {
                MineApi.setEmail(email.trim(), code)
                // If getInfo fails, the user stays unchanged, but onSuccess still runs because
                // setEmail did not throw.
                runCatching { MineApi.getInfo() }.onSuccess { _user.value = it }
                onSuccess()
            } catch (e: Exception) {
                // 绑定失败时静默结束，saving 由 finally 复位
            } finally {
                _saving.value = false
            }
        }
    }

    internal fun startCountdown() {
        countdownJob?.cancel()
        _countdown.value = 60
        countdownJob = screenModelScope.launch {
            // Counts down from 60 to 0 with a one-second step and stops at zero.
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value -= 1
            }
        }
    }

    private fun isEmailValid(raw: String): Boolean {
        val s = raw.trim()
        if (s.isEmpty() || s.length > 200) return false
        // With exactly one '@', the lastIndexOf below finds that same character.
        if (s.count { it == '@' } != 1) return false
        val at = s.lastIndexOf('@')
        if (at <= 0 || at == s.length - 1) return false
        val local = s.substring(0, at)
        val domain = s.substring(at + 1)
        if (local.isEmpty() || local.any { it in charArrayOf('(', ')', '<', '>', '[', ']', '\\', ',', ';', ':') }) return false
        if (domain.startsWith(".") || domain.endsWith(".") || !domain.contains('.')) return false
        return true
    }
}
