/*
 * Holds the state of a merchant password-reset form: phone, code, new password and confirmation,
 * each filtered and capped as it is typed, with every edit clearing the error. sendResetCode
 * requests a "reset" code and starts a 60-second countdown that blocks resending. submit checks
 * the fields locally, then calls the reset API, clears the merchant session and sets done. The
 * sending and submitting flags stop a second request from launching while one is still running,
 * and error holds the latest failure text for the UI.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商家端找回密码 ScreenModel
 * 三步合一：手机号 → 验证码 → 新密码
 */
class GroupBuyMerchantResetPasswordScreenModel : ScreenModel {

    private val _mobile = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobile.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _confirm = MutableStateFlow("")
    val confirm: StateFlow<String> = _confirm.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    private var countdownJob: Job? = null

    /**
     * Keeps only digits and '+', capped at 20 characters; for example "+86 138-0000" becomes
     * "+861380000".
     */
    fun onMobileChange(value: String) { _mobile.value = value.filter { it.isDigit() || it == '+' }.take(20); _error.value = "" }
    fun onCodeChange(value: String) { _code.value = value.filter { it.isDigit() }.take(6); _error.value = "" }
    fun onPasswordChange(value: String) { _password.value = value.take(32); _error.value = "" }
    fun onConfirmChange(value: String) { _confirm.value = value.take(32); _error.value = "" }

    fun sendResetCode() {
        val phone = _mobile.value
        // Does nothing while a send is running or the countdown is above zero, so a second tap
        // within the 60 seconds is ignored.
        if (phone.isBlank() || _sending.value || _countdown.value > 0) return
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyMerchantApi.sendCode(phone, "reset")
                // The countdown starts only after the API call returns without throwing.
                startCountdown()
                // When the response carries a code, it is written straight into the code field.
                if (result.verifyCode.isNotBlank()) {
                    _code.value = result.verifyCode
                    if (AppConfig.App.debug) println("🟢 [$TAG] 本地调试模式：重置验证码已自动填入")
                }
            } catch (e: ApiException) {
                _error.value = e.gbMerchantErrorText()
                // A 429 response also starts the countdown, so the user must wait before retrying.
                if (e.code == 429) startCountdown()
            } catch (e: Exception) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 发送重置验证码失败: ${e.message}")
            } finally {
                _sending.value = false
            }
        }
    }

    fun submit() {
        if (_submitting.value) return
        val phone = _mobile.value
        if (phone.isBlank()) { _error.value = "请输入手机号"; return }
        // Only length is checked here; onCodeChange already keeps the field digits-only and at
        // most 6 long, so length 6 means exactly six digits.
        if (_code.value.length < 6) { _error.value = "请输入 6 位验证码"; return }
        val passwordError = gbMerchantPasswordError(_password.value, _confirm.value)
        if (passwordError.isNotBlank()) { _error.value = passwordError; return }

        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.resetPassword(phone, _code.value, _password.value)
                // The stored merchant session is cleared once the reset succeeds, before done is
                // set.
                GroupBuyMerchantSession.clear()
                _done.value = true
            } catch (e: ApiException) {
                _error.value = e.gbMerchantErrorText()
            } catch (e: Exception) {
                _error.value = e.gbMerchantErrorText()
                if (AppConfig.App.debug) println("🟡 [$TAG] 重置密码失败: ${e.message}")
            } finally {
                _submitting.value = false
            }
        }
    }

    private fun startCountdown() {
        // Cancelling any earlier timer keeps two loops from writing the countdown at the same
        // time.
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Emits 60, 59, … 0, waiting one second after each value except 0, so the countdown
            // reaches 0 about 60 seconds later.
            for (i in 60 downTo 0) {
                _countdown.value = i
                if (i > 0) delay(1000)
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
    }

    companion object {
        private const val TAG = "GroupBuyMerchantResetPwd"
    }
}
