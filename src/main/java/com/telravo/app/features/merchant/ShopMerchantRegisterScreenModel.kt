/*
 * Holds the form state and actions for a merchant sign-up screen, exposing each field as a
 * read-only StateFlow. Mobile and merchant name are written to a draft through MerchantFlowRestore
 * on every edit and read back when the model is created. sendRegisterCode requests an SMS code and
 * starts a countdown that blocks resending. submit checks the fields in a fixed order, registers
 * through ShopMerchantApi, then hands the token to onRegisterSuccess, which finishes login through
 * AuthService and either clears the draft and sets done or sets error. Every edit clears error,
 * and the sending and submitting flags stop overlapping requests.
 */
package com.telravo.app.features.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AuthApi
import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.LoginResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 商城商家入驻注册页的状态与逻辑，手机号与商家名称会保存为草稿。
 */
class ShopMerchantRegisterScreenModel : ScreenModel {

    private companion object {
        const val COUNTDOWN_SECONDS = 60
        const val DRAFT_FLOW = "shop_register"
        const val DRAFT_MOBILE = "mobile"
        const val DRAFT_NAME = "merchant_name"
        const val TAG = "ShopMerchantRegister"
        /**
         * Lists exactly the two keys that onMobileChange and onMerchantNameChange save, so
         * clearDraft after a successful login removes both.
         */
        val DRAFT_FIELDS = listOf(DRAFT_MOBILE, DRAFT_NAME)
    }

    /**
     * Seeded from the stored draft at construction, so reopening the screen shows the mobile typed
     * last time.
     */
    private val _mobile = MutableStateFlow(MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_MOBILE))
    val mobile = _mobile.asStateFlow()

    private val _code = MutableStateFlow("")
    val code = _code.asStateFlow()

    private val _merchantName = MutableStateFlow(MerchantFlowRestore.readField(DRAFT_FLOW, DRAFT_NAME))
    val merchantName = _merchantName.asStateFlow()

    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()

    private val _confirm = MutableStateFlow("")
    val confirm = _confirm.asStateFlow()

    private val _agreed = MutableStateFlow(false)
    val agreed = _agreed.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending = _sending.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting = _submitting.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown = _countdown.asStateFlow()

    private val _error = MutableStateFlow("")
    val error = _error.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done = _done.asStateFlow()

    private val _registeredShopName = MutableStateFlow("")
    val registeredShopName = _registeredShopName.asStateFlow()

    /**
     * Kept so a restarted countdown or onDispose can cancel the running ticker, leaving only one
     * loop writing _countdown.
     */
    private var countdownJob: Job? = null

    fun onMobileChange(value: String) {
        // Non-digits are removed before truncating, so "138-0013-8000x" becomes "13800138000". The
        // draft is saved after filtering, so it always holds the cleaned value.
        _mobile.value = value.filter(Char::isDigit).take(11)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_MOBILE, _mobile.value)
    }

    fun onCodeChange(value: String) {
        _code.value = value.filter(Char::isDigit).take(6)
        _error.value = ""
    }

    fun onMerchantNameChange(value: String) {
        // Only truncated here, not trimmed, so the draft may keep surrounding spaces; submit trims
        // before checking length.
        _merchantName.value = value.take(64)
        _error.value = ""
        MerchantFlowRestore.saveField(DRAFT_FLOW, DRAFT_NAME, _merchantName.value)
    }

    fun onPasswordChange(value: String) {
        // The 16-character cap matches the upper bound in submit, while the 8-character minimum is
        // checked only at submit.
        _password.value = value.take(16)
        _error.value = ""
    }

    fun onConfirmChange(value: String) {
        _confirm.value = value.take(16)
        _error.value = ""
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        _error.value = ""
    }

    fun sendRegisterCode() {
        val mobile = _mobile.value
        if (mobile.length != 11) {
            _error.value = "请输入 11 位手机号"
            return
        }
        // Checked after the mobile test, so a tap during a request or a running countdown returns
        // silently and leaves error unchanged.
        if (_sending.value || _countdown.value > 0) return
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val response = AuthApi.sendCode(mobile, "0")
                if (response.success) {
                    startCountdown()
                    if (response.verifyCode.isNotBlank()) {
                        // 调试环境下服务端会返回验证码，直接填入
                        _code.value = response.verifyCode
                        if (AppConfig.App.debug) {
                            println("🟢 [$TAG] 本地调试模式：注册验证码已自动填入")
                        }
                    }
                } else {
                    _error.value = "验证码发送失败，请稍后重试"
                }
            } catch (e: ApiException) {
                _error.value = e.serverMessage.ifBlank { "验证码发送失败，请稍后重试" }
                // On a 429 response the countdown still starts, so the user must wait before
                // trying again.
                if (e.code == 429) startCountdown()
            } catch (e: Exception) {
                _error.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 发送注册验证码失败: ${e.message}")
                }
            } finally {
                // Runs on success, failure and cancellation, so the send button is never left
                // disabled.
                _sending.value = false
            }
        }
    }

    fun submit() {
        // Guards against a second tap while a registration call is still running.
        if (_submitting.value) return
        val mobile = _mobile.value
        val shopName = _merchantName.value.trim()
        if (mobile.length != 11) {
            _error.value = "请输入 11 位手机号"
            return
        }
        if (_code.value.length != 6) {
            _error.value = "请输入 6 位验证码"
            return
        }
        // Measured after trimming, so " A " becomes "A" with length 1 and is rejected.
        if (shopName.length !in 2..64) {
            _error.value = "商家名称为 2-64 个字符"
            return
        }
        if (_password.value.length !in 8..16) {
            _error.value = "请输入 8-16 位密码"
            return
        }
        if (_password.value != _confirm.value) {
            _error.value = "两次输入的密码不一致"
            return
        }
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音商城商家入驻协议》"
            return
        }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                // Mobile and shopName were captured before launch, but code and password are read
                // from the flows when the coroutine runs.
                val auth = ShopMerchantApi.register(
                    mobile,
                    _code.value,
                    _password.value,
                    shopName,
                    true,
                )
                // A blank token means the account may exist without a session, so the user is sent
                // back to the login page instead.
                if (auth.token.isNotBlank()) {
                    onRegisterSuccess(auth, mobile, shopName)
                } else {
                    _error.value = "注册成功，但登录失败，请返回登录页重试"
                }
            } catch (e: ApiException) {
                _error.value = e.serverMessage.ifBlank { "注册失败，请稍后重试" }
            } catch (e: Exception) {
                _error.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 注册失败: ${e.message}")
                }
            } finally {
                _submitting.value = false
            }
        }
    }

    /**
     * Turns the register response into a logged-in session. Only the Success branch sets done and
     * clears the draft, so every other outcome keeps the mobile and name for a retry.
     */
    private suspend fun onRegisterSuccess(
        auth: LoginResponse,
        mobile: String,
        shopName: String,
    ) {
        val msg = "注册成功，请返回登录页重新登录"
        when (val result = AuthService.completeRegisterLogin(auth, mobile)) {
            is AuthService.LoginResult.Success -> {
                AppToast.show("注册成功")
                MerchantFlowRestore.clearDraft(DRAFT_FLOW, DRAFT_FIELDS)
                _registeredShopName.value = shopName
                _done.value = true
            }
            is AuthService.LoginResult.Error -> _error.value = result.message.ifBlank { msg }
            AuthService.LoginResult.Banned -> _error.value = "该账号已被封禁，请联系客服"
            is AuthService.LoginResult.NeedDeviceAuth ->
                _error.value = "注册成功，但需要完成设备验证，请返回登录页重新登录"
            is AuthService.LoginResult.NeedBindPhone,
            is AuthService.LoginResult.NeedConfirmBind,
                -> _error.value = msg
        }
    }

    /**
     * Emits 60, 59 and so on down to 0, pausing one second after each positive value. The run
     * lasts about 60 seconds and ends at 0, which lets sendRegisterCode through again. The
     * previous job is cancelled first so two loops never overwrite each other.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            for (remaining in COUNTDOWN_SECONDS downTo 0) {
                _countdown.value = remaining
                if (remaining > 0) delay(1000)
            }
        }
    }

    /**
     * Stops the ticker before the model is released so it does not keep writing to _countdown.
     */
    override fun onDispose() {
        countdownJob?.cancel()
        countdownJob = null
        super.onDispose()
    }
}
