/*
 * Runs the merchant sign-in screen. It keeps every input, progress flag and message in StateFlows
 * that the page observes, and derives button states by combining them. Password, SMS-code and
 * current-app-identity logins all pass through doLogin, which calls ShopMerchantApi. On a token,
 * doLogin saves a MerchantSession, refreshes MerchantIdentityManager and marks success. sendCode
 * requests a code and starts a 60-second countdown that blocks resending, while _verifying keeps a
 * second login from starting while one is running.
 */
package com.telravo.app.features.merchant

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.ShopMerchantApi
import com.telravo.app.api.model.ShopMerchantVerifyResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine

/**
 * 商家端登录 ScreenModel。
 *
 * 支持三种登录方式，统一经 doLogin 处理结果：
 * - submit()：密码登录或验证码登录
 * - sendCode()：申请登录验证码
 * - loginByApp()：使用 App 内当前登录身份
 *
 * 登录成功后保存 [MerchantSession] 并刷新 [MerchantIdentityManager]。
 */
class MerchantAuthScreenModel : ScreenModel {

    /**
     * CODE_LENGTH both truncates typed codes and sets the minimum length for SMS submit, so input
     * can never be longer than the submit check expects.
     */
    companion object {
        private const val TAG = "MerchantAuth"
        private const val CODE_LENGTH = 6
        private const val COUNTDOWN_SECONDS = 60
    }

    /**
     * Prefilled from AccountManager.currentPhone; after any edit, onAccountChange stores the value
     * trimmed.
     */
    private val _account = MutableStateFlow(AccountManager.currentPhone)
    /** 手机号或荟音号 */
    val account: StateFlow<String> = _account.asStateFlow()

    /**
     * submit and canSubmit read this to decide whether the password or the code is the required
     * credential.
     */
    private val _mode = MutableStateFlow(MerchantLoginMode.PASSWORD)
    val mode: StateFlow<MerchantLoginMode> = _mode.asStateFlow()

    /** 密码登录模式下输入的密码 */
    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    /** 验证码登录模式：6 位数字验证码 */
    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    /** 是否已同意商家入驻协议，持久化在设置中 */
    private val _agreed = MutableStateFlow(SettingsManager.get("merchant_agreement_agreed_shop", false))
    /**
     * Uses the same settings key as setAgreed, so the value written there is what a new instance
     * reads here.
     */
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    /** 验证码发送中 */
    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    /** 登录校验中 */
    private val _verifying = MutableStateFlow(false)
    val verifying: StateFlow<Boolean> = _verifying.asStateFlow()

    /** 正在通过 App 内登录换取商家身份 */
    private val _appVerifying = MutableStateFlow(false)
    val appVerifying: StateFlow<Boolean> = _appVerifying.asStateFlow()

    /** 验证码倒计时（>0 时不可再次发送） */
    private val _countdownSeconds = MutableStateFlow(0)
    val countdownSeconds: StateFlow<Int> = _countdownSeconds.asStateFlow()

    /**
     * Most actions and input edits clear this before doing anything else, so a stale error
     * disappears as soon as the user types.
     */
    private val _error = MutableStateFlow("")
    /** 错误提示（空 = 无错），由页面渲染 */
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Set to true only in doLogin, after a session has been saved from a returned token.
     */
    private val _succeeded = MutableStateFlow(false)
    /** 登录成功标志 */
    val succeeded: StateFlow<Boolean> = _succeeded.asStateFlow()

    /**
     * Filled when the server answers without a token, or on a 403 lock message; cleared by
     * switchMode and at the start of every doLogin.
     */
    private val _notApprovedMessage = MutableStateFlow("")
    /** 未能进入商家端时的提示文案（如入驻申请未通过、审核中） */
    val notApprovedMessage: StateFlow<String> = _notApprovedMessage.asStateFlow()

    /**
     * Held so startCountdown can cancel a running countdown before starting another, keeping two
     * loops from writing the seconds at once.
     */
    private var countdownJob: Job? = null

    /** 发验证码按钮可用：账号非空 + 未在倒计时 + 未在发送 */
    val canSend: Flow<Boolean> = combine(_account, _countdownSeconds, _sending) { account, countdown, sending ->
        account.isNotBlank() && countdown == 0 && !sending
    }

    /** 登录按钮可用：账号非空 + 对应模式凭据就绪 + 未在校验 + 已同意协议 */
    val canSubmit: Flow<Boolean> = combine(
        _account, _password, _code, _mode, _verifying,
    ) { account, password, code, mode, verifying ->
        if (verifying) return@combine false
        // Five flows are combined first and _agreed is chained on afterwards. For example, SMS
        // mode with code "12345" gives 5 < 6, so this returns false whatever the agreement state.
        when (mode) {
            MerchantLoginMode.PASSWORD -> account.isNotBlank() && password.isNotBlank()
            MerchantLoginMode.SMS -> account.isNotBlank() && code.length >= CODE_LENGTH
        }
    }.combine(_agreed) { base, agreed -> base && agreed }

    /** 切换登录模式 */
    fun switchMode(value: MerchantLoginMode) {
        // Choosing the mode already shown returns early, so current messages are not wiped.
        if (_mode.value == value) return
        _mode.value = value
        _error.value = ""
        _notApprovedMessage.value = ""
    }

    fun onAccountChange(value: String) {
        // Trimming here means the blank checks and the request all use an account without
        // surrounding spaces.
        _account.value = value.trim()
        _error.value = ""
    }

    fun onPasswordChange(value: String) {
        _password.value = value
        _error.value = ""
    }

    fun onCodeChange(value: String) {
        // Keeps only digits, then the first six; for example "12a3456789" becomes "1234567" and
        // then "123456".
        _code.value = value.filter { it.isDigit() }.take(CODE_LENGTH)
        _error.value = ""
    }

    /** 更新协议同意状态并持久化 */
    fun setAgreed(value: Boolean) {
        _agreed.value = value
        // Written immediately so the choice survives into the next screen instance.
        SettingsManager.put("merchant_agreement_agreed_shop", value)
        _error.value = ""
    }

    /**
     * 发送登录验证码（仅验证码模式、账号非空、不在倒计时且未在发送时生效）。
     * 接口返回验证码时自动填入输入框。
     */
    fun sendCode() {
        // These guards repeat canSend plus the mode check, so a tap made while the button state is
        // stale still does nothing.
        if (_mode.value != MerchantLoginMode.SMS) return
        if (_account.value.isBlank()) return
        if (_countdownSeconds.value > 0 || _sending.value) return
        // Captured before launching so an edit made during the request cannot change the account
        // being sent.
        val verifyAccount = _account.value
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val result = ShopMerchantApi.loginSendCode(verifyAccount)
                // The countdown starts only after the request returns without an exception; other
                // failures leave resending available.
                startCountdown()
                // A null result or a missing code gives "", so the input is left untouched.
                val code = result?.verifyCode.orEmpty()
                if (code.isNotEmpty()) {
                    _code.value = code
                    if (AppConfig.App.debug) println("🟢 [$TAG] 本地调试模式：验证码已自动填入")
                }
            } catch (e: ApiException) {
                _error.value = e.serverMessage
                // 429 时同样启动本地倒计时
                if (e.code == 429) startCountdown()
            } catch (e: Exception) {
                _error.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) println("🟡 [$TAG] 发码失败: ${e.message}")
            } finally {
                // Runs on every outcome, so the send button is never left disabled after a
                // failure.
                _sending.value = false
            }
        }
    }

    /**
     * 提交登录（密码或验证码模式）。
     * 成功后写入 MerchantSession 并刷新 MerchantIdentityManager。
     * 未同意协议时仅提示不发请求。
     */
    fun submit() {
        // The agreement check comes before the account check, so its message wins when both are
        // missing.
        if (_verifying.value) return
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音商城商家入驻协议》"
            return
        }
        val account = _account.value
        if (account.isBlank()) {
            _error.value = "请输入手机号或荟音号"
            return
        }

        when (_mode.value) {
            MerchantLoginMode.PASSWORD -> {
                val password = _password.value
                if (password.isBlank()) {
                    _error.value = "请输入密码"
                    return
                }
                // The lambda captures the password read here, not the live flow value.
                doLogin(account) { ShopMerchantApi.login(account, password) }
            }
            MerchantLoginMode.SMS -> {
                val code = _code.value
                if (code.length < CODE_LENGTH) {
                    _error.value = "请输入 $CODE_LENGTH 位验证码"
                    return
                }
                doLogin(account) { ShopMerchantApi.loginSms(account, code) }
            }
        }
    }

    /**
     * App 内身份登录。
     * 直接使用当前 App 登录用户换取商家身份。
     */
    fun loginByApp() {
        if (_verifying.value) return
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音商城商家入驻协议》"
            return
        }
        // This path needs no password or code; only the agreement is checked before the request.
        doLogin(account = _account.value, viaApp = true) { ShopMerchantApi.loginByApp() }
    }

    /**
     * 执行登录请求并处理结果。
     * - 走 App 内登录时把 [viaApp] 设为 true，使 UI 能区分该链路的 loading 状态
     * - 返回 token 时保存到 [MerchantSession]
     * - token 为空时按申请状态给出提示；接口异常以错误条提示
     */
    private fun doLogin(
        account: String,
        viaApp: Boolean = false,
        call: suspend () -> ShopMerchantVerifyResult?,
    ) {
        // Flags are set synchronously before launching, so a second tap sees _verifying as true
        // and returns at once.
        _verifying.value = true
        // True only when called from loginByApp, which lets the page show loading on that button
        // alone.
        _appVerifying.value = viaApp
        _error.value = ""
        _notApprovedMessage.value = ""
        screenModelScope.launch {
            try {
                val result = call()
                when {
                    // A null body is treated as a failed login rather than as "not approved".
                    result == null -> _error.value = "登录失败，请稍后重试"
                    result.token.isNotEmpty() -> {
                        // A missing shop gives an empty shopName.
                        MerchantSession.save(
                            token = result.token,
                            expiresInSeconds = result.expiresIn,
                            shopName = result.shop?.shopName ?: "",
                        )
                        // 保存会话后刷新商家身份
                        MerchantIdentityManager.refreshAsync()
                        _succeeded.value = true
                    }
                    else -> {
                        // 无 token：根据申请状态给出提示，并刷新一次身份
                        val status = result.status
                        val reason = result.rejectReason
                        // For example, "rejected" with a blank reason shows the default rejection
                        // text, a non-blank reason is shown as is, and any unrecognised status
                        // gets the generic unavailable text.
                        _notApprovedMessage.value = when (status) {
                            "none" -> "该账号还没有申请入驻商城，请先在 App 内提交入驻申请。"
                            "pending" -> "入驻申请还在审核中，通过后即可进入商家端。"
                            "rejected" -> reason.ifBlank { "入驻申请未通过，请修改资料后重新提交。" }
                            else -> "当前店铺状态不可用，请稍后再试。"
                        }
                        MerchantIdentityManager.refreshAsync()
                    }
                }
            } catch (e: ApiException) {
                _error.value = e.serverMessage
                // 账号被锁定时提示改用验证码登录
                if (e.code == 403 && e.serverMessage.contains("锁定")) {
                    // This only adds a hint; the server message set above stays in the error
                    // field.
                    _notApprovedMessage.value = "可以切换到「验证码登录」，用绑定的手机号收取验证码登录。"
                }
            } catch (e: Exception) {
                _error.value = "网络异常，请稍后重试"
                if (AppConfig.App.debug) println("🟡 [$TAG] 登录失败: ${e.message}")
            } finally {
                // Both flags are cleared whatever the outcome, re-enabling the login buttons.
                _verifying.value = false
                _appVerifying.value = false
            }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Emits 60, 59, … 0 with one-second pauses; there is no delay after 0, so the loop
            // ends there and canSend becomes true again.
            for (i in COUNTDOWN_SECONDS downTo 0) {
                _countdownSeconds.value = i
                if (i > 0) delay(1_000)
            }
        }
    }
}
