/*
 * Drives a password-reset form that sends an SMS code and then submits the new password through
 * GroupBuyProviderApi. Screens read the exposed StateFlows, while the on*Change handlers clean the
 * input and clear any shown error. sendCode checks the phone number, requests a code of type
 * "reset" and starts a 60-second countdown that blocks resending. submit checks the two password
 * fields, sends the mobile number, code and password, and sets done when the call succeeds.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class GroupBuyProviderResetPasswordScreenModel : ScreenModel {
    companion object {
        private const val TAG = "GroupBuyProviderResetPwd"
    }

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

    fun onMobileChange(value: String) {
        // Keeps only digits, cut to 11, so "138-0013-8000x" becomes "13800138000".
        _mobile.value = value.filter(Char::isDigit).take(11)
        _error.value = ""
    }

    fun onCodeChange(value: String) {
        // Digits only, at most 6.
        _code.value = value.filter(Char::isDigit).take(6)
        _error.value = ""
    }

    fun onPasswordChange(value: String) {
        // Any characters are allowed, cut to 32; submit compares this field exactly with confirm.
        _password.value = value.take(32)
        _error.value = ""
    }

    fun onConfirmChange(value: String) {
        _confirm.value = value.take(32)
        _error.value = ""
    }

    fun sendCode() {
        // Ignores the call while a request is running or the countdown is above zero, so a code
        // cannot be resent before the countdown reaches 0.
        if (_sending.value || _countdown.value > 0) return
        val phone = _mobile.value
        if (phone.length != 11) {
            _error.value = "请输入 11 位手机号"
            return
        }
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyProviderApi.sendCode(phone, "reset")
                // Starts the countdown only once the request has succeeded, then fills the code
                // field if the response carries a non-blank verifyCode.
                startCountdown()
                if (result.verifyCode.isNotBlank()) {
                    _code.value = result.verifyCode
                }
            } catch (e: ApiException) {
                _error.value = gbMerchantErrorText(e)
                // Rate limited: start the countdown anyway so the user waits before retrying
                if (e.code == 429) {
                    startCountdown()
                }
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 发送重置验证码失败: ${e.message}")
                }
            } finally {
                // Clears the sending flag on every outcome; after a success the countdown still
                // blocks resending.
                _sending.value = false
            }
        }
    }

    fun submit() {
        if (_submitting.value) return
        // Checks the length before the match, so "abc12" fails as too short even when confirm is
        // the same.
        if (_password.value.length < 6) {
            _error.value = "新密码至少 6 位"
            return
        }
        if (_password.value != _confirm.value) {
            _error.value = "两次输入的新密码不一致"
            return
        }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // Reads the field values when the coroutine runs, not when submit was called.
                GroupBuyProviderApi.resetPassword(
                    _mobile.value,
                    _code.value,
                    _password.value
                )
                // Set only on success and never set back to false in this class.
                _done.value = true
            } catch (e: ApiException) {
                _error.value = gbMerchantErrorText(e)
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 重置密码失败: ${e.message}")
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    private fun startCountdown() {
        // Cancels any running countdown so two loops never write the value at the same time.
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Emits 60, 59 … 0 with a one-second pause between values and none after 0, so the
            // block ends about 60 seconds later.
            for (second in 60 downTo 0) {
                _countdown.value = second
                if (second > 0) delay(1000)
            }
        }
    }
}
