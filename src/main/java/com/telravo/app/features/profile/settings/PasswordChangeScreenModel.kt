/*
 * Holds the password-change state: the cached user, submit and send flags, a resend countdown and
 * any code returned by the send call. The UI calls sendCode to request a code for the user's
 * digits-only phone, which may fill testVerifyCode for autofill and starts the countdown, and then
 * calls changePassword to submit. The saving and codeSending flags make repeated taps during a
 * request do nothing.
 */
package com.telravo.app.features.profile.settings

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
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

class PasswordChangeScreenModel : ScreenModel {
    private val _user = MutableStateFlow(MineApi.cachedLocalUser)
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    /** 修改密码提交中：防止连点 */
    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /** 验证码发送中：避免连点叠加请求 */
    private val _codeSending = MutableStateFlow(false)
    val codeSending: StateFlow<Boolean> = _codeSending.asStateFlow()

    /** 验证码重发倒计时（秒）。0 = 可发送 / >0 = 倒计时中 */
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /** 接口返回的验证码；非空时用于自动填充输入框 */
    private val _testVerifyCode = MutableStateFlow("")
    val testVerifyCode: StateFlow<String> = _testVerifyCode.asStateFlow()

    private var countdownJob: Job? = null

    /** 脱敏后的手机号，仅用于展示 */
    fun currentMaskedPhone(): String {
        // With no cached user, "--" is shown.
        val raw = _user.value?.phone ?: return "--"
        val digits = raw.replace(Regex("\\D"), "")
        // Fewer than seven digits are shown unmasked; for example, "138-1234-5678" yields the
        // digits "13812345678" and is shown as "138****5678".
        if (digits.length < 7) return raw
        return digits.substring(0, 3) + "****" + digits.substring(digits.length - 4)
    }

    /** 发送重置密码验证码 */
    fun sendCode() {
        val curUser = _user.value ?: return
        val phone = (curUser.phone ?: "").replace(Regex("\\D"), "")
        // A send already in flight, or a phone with fewer than 11 digits, makes this call do
        // nothing.
        if (_codeSending.value || phone.length < 11) return
        _codeSending.value = true
        screenModelScope.launch {
            try {
                val resp = MineApi.sendCode(phone, "6")
                AppToast.show("验证码已发送")
                if (resp.verifyCode.isNotBlank()) {
                    _testVerifyCode.value = resp.verifyCode
                }
                // The countdown starts only after a successful send, so after a failure the user
                // can retry at once.
                startCountdown()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed send.
                throw e
            } catch (e: Exception) {
                AppToast.show("发送失败，请重试")
            } finally {
                _codeSending.value = false
            }
        }
    }

    /** 60s 倒计时；归零停止 */
    private fun startCountdown() {
        // Cancelling the earlier job stops two loops from decrementing the same counter.
        countdownJob?.cancel()
        _countdown.value = 60
        countdownJob = screenModelScope.launch {
            // One tick per second, so 60 reaches 0 after about 60 seconds and the loop ends.
            while (_countdown.value > 0) {
                delay(1000)
                _countdown.value = _countdown.value - 1
            }
        }
    }

    fun changePassword(code: String, newPwd: String) {
        if (_saving.value) return
        // A code shorter than 4 characters or a password shorter than 6 returns without a request.
        if (code.length < 4 || newPwd.length < 6) return
        _saving.value = true
        screenModelScope.launch {
            try {
                MineApi.editPass(code, newPwd)
                AppToast.show("密码修改成功")
            } catch (e: Exception) {
                // 失败时不提示，仅结束提交状态
            } finally {
                _saving.value = false
            }
        }
    }
}
