/*
 * Holds the state of the screen for binding an account with an 11-digit phone number and a 6-digit
 * code, exposing each field as a read-only StateFlow over a private mutable one. The input
 * handlers clean the typed text and clear the error. sendBindCode asks for a code and starts a
 * 60-second resend countdown. submit checks both fields, calls the bind API, and sets either done
 * or expired. Both network calls run in screenModelScope, are blocked from re-entry by the sending
 * and submitting flags, and reset those flags in finally.
 */
package com.telravo.app.features.groupbuy.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyMerchantApi
import com.telravo.app.api.GroupBuyMerchantSessionExpiredException
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 绑定账号：手机号 + 6 位验证码。
 */
class GroupBuyMerchantBindScreenModel : ScreenModel {

    private val _mobile = MutableStateFlow("")
    val mobile: StateFlow<String> = _mobile.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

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

    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired.asStateFlow()

    private var countdownJob: Job? = null

    fun onMobileChange(value: String) {
        // Non-digits are dropped before truncating, so "138-0013-8000x" becomes "13800138000".
        _mobile.value = value.filter { it.isDigit() }.take(11)
        _error.value = ""
    }

    fun onCodeChange(value: String) {
        _code.value = value.filter { it.isDigit() }.take(6)
        _error.value = ""
    }

    fun sendBindCode() {
        val phone = _mobile.value
        // Silently ignored while a send is running or the countdown is above zero, so repeated
        // taps cannot fire duplicate requests.
        if (phone.length != 11 || _sending.value || _countdown.value > 0) return
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val r = GroupBuyMerchantApi.sendCode(phone, "bind")
                startCountdown()
                // A non-blank code in the response is filled into the code field directly, and a
                // debug build also prints a note.
                if (r.verifyCode.isNotBlank()) {
                    _code.value = r.verifyCode
                    if (AppConfig.App.debug) {
                        println("\uD83D\uDFE2 [$TAG] 本地调试模式：绑定验证码已自动填入")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope is not swallowed by the generic Exception
                // branch below.
                throw e
            } catch (e: ApiException) {
                val serverMsg = e.serverMessage
                _error.value = serverMsg.ifBlank { "发送验证码失败，请稍后重试" }
                // A 429 response also starts the countdown, so resending is held off for the same
                // 60 seconds as after a successful send.
                if (e.code == 429) {
                    startCountdown()
                }
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$TAG] 发送绑定验证码失败: ${e.message}")
                }
            } finally {
                _sending.value = false
            }
        }
    }

    fun submit() {
        // Repeated taps while a bind is running are ignored. Validation failures set an error
        // message instead of returning silently.
        if (_submitting.value) return
        val phone = _mobile.value
        if (phone.length != 11) {
            _error.value = "请输入 11 位手机号"
            return
        }
        if (_code.value.length != 6) {
            _error.value = "请输入 6 位验证码"
            return
        }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                GroupBuyMerchantApi.bindApp(phone, _code.value)
                AppToast.show("绑定成功")
                _done.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: GroupBuyMerchantSessionExpiredException) {
                _expired.value = true
            } catch (e: ApiException) {
                val serverMsg = e.serverMessage
                _error.value = serverMsg.ifBlank { "绑定失败，请稍后重试" }
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$TAG] 绑定荟音账号失败: ${e.message}")
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    private fun startCountdown() {
        // Cancelling the previous loop keeps a single writer of countdown. Without this, two loops
        // would interleave their values.
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Emits 60 down to 0, waiting one second after each value except 0. The field
            // therefore reaches 0 about 60 seconds later, which lets sendBindCode run again.
            for (i in 60 downTo 0) {
                _countdown.value = i
                if (i > 0) delay(1000L)
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
    }

    companion object {
        private const val TAG = "GroupBuyMerchantBind"
    }
}
