/*
 * Holds the state of the group-buy provider login screen and turns a successful login into a saved
 * provider session plus a route target. The UI writes input through the on…Change, switchMode and
 * setAgreed methods and reads everything back from read-only StateFlows. Three entry points,
 * sendLoginCode, submit and loginByApp, each check local input, set their own busy flag, call
 * GroupBuyProviderApi in screenModelScope and put failures into error. All login paths end in
 * onLoginSuccess, which saves GroupBuyProviderSession and sets target; the screen is expected to
 * observe target and navigate.
 */
package com.telravo.app.features.groupbuy.provider

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.model.GroupBuyProviderAuthData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务商登录入口。
 * 登录成功后按审核状态分流：进工作台(已通过) / 申请入驻(其他)。
 */
class GroupBuyProviderLoginScreenModel : ScreenModel {

    /**
     * Keeps the running countdown coroutine so a new countdown cancels the old one instead of two
     * decrementing the same value.
     */
    private var countdownJob: Job? = null

    // ===== state =====
    private val _account = MutableStateFlow("")
    val account: StateFlow<String> = _account.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _code = MutableStateFlow("")
    val code: StateFlow<String> = _code.asStateFlow()

    /**
     * The account filter is applied on each edit using the mode at that moment, so text typed
     * earlier keeps the form it had before a mode switch.
     */
    private val _mode = MutableStateFlow(0) // 0=密码 1=验证码
    val mode: StateFlow<Int> = _mode.asStateFlow()

    private val _sending = MutableStateFlow(false)
    val sending: StateFlow<Boolean> = _sending.asStateFlow()

    private val _submitting = MutableStateFlow(false)
    val submitting: StateFlow<Boolean> = _submitting.asStateFlow()

    /**
     * A flag separate from _submitting, so the form login and the app quick login each block only
     * their own repeat taps.
     */
    private val _appSubmitting = MutableStateFlow(false)
    val appSubmitting: StateFlow<Boolean> = _appSubmitting.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error.asStateFlow()

    /**
     * Reads the same settings key that setAgreed writes, so consent given once is restored on
     * later visits.
     */
    private val _agreed = MutableStateFlow(SettingsManager.get("merchant_agreement_agreed_provider", false))
    val agreed: StateFlow<Boolean> = _agreed.asStateFlow()

    /** 登录成功后路由结果：0=未处理, 1=工作台, 2=申请入驻 */
    private val _target = MutableStateFlow(0)
    val target: StateFlow<Int> = _target.asStateFlow()

    fun onAccountChange(value: String) {
        _account.value = if (_mode.value == 0) {
            value.trim().filter { it.isLetterOrDigit() || it in "_@.-" }.take(32)
        } else {
            // Code mode accepts only a mobile number: it keeps the digits and cuts them to 11.
            value.filter { it.isDigit() }.take(11)
        }
        _error.value = ""
    }

    fun onPasswordChange(value: String) {
        _password.value = value.take(32)
        _error.value = ""
    }

    fun onCodeChange(value: String) {
        _code.value = value.filter { it.isDigit() }.take(6)
        _error.value = ""
    }

    fun switchMode(mode: Int) {
        _mode.value = mode
        _error.value = ""
    }

    fun setAgreed(value: Boolean) {
        _agreed.value = value
        SettingsManager.put("merchant_agreement_agreed_provider", value)
        _error.value = ""
    }

    /** 发送登录验证码（purpose=login） */
    fun sendLoginCode() {
        val mobile = _account.value
        // Ignores taps while a request is in flight or the resend countdown is above zero.
        if (_sending.value || _countdown.value > 0) return
        if (mobile.length != 11) {
            _error.value = "请输入 11 位手机号"
            return
        }
        _sending.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                val result = GroupBuyProviderApi.sendCode(mobile, "login")
                // The countdown starts only after the request succeeds. When the response carries
                // a non-blank verifyCode, that code is filled in for the user.
                startCountdown()
                if (result.verifyCode.isNotBlank()) {
                    _code.value = result.verifyCode
                    if (AppConfig.App.debug) println("🟢 [$TAG] 本地调试模式：验证码已自动填入")
                }
            } catch (e: ApiException) {
                _error.value = gbMerchantErrorText(e)
                // HTTP-style code 429 still starts the countdown, so the resend button stays
                // locked after the server refuses a send.
                if (e.code == 429) startCountdown()
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 发送登录验证码失败: ${e.message}")
            } finally {
                _sending.value = false
            }
        }
    }

    /** 登录（密码 / 验证码双模式） */
    fun submit() {
        if (_submitting.value) return
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音团购服务商合作协议》"
            return
        }
        val mobile = _account.value
        // Password mode only needs a non-blank account. Code mode needs exactly 11 characters,
        // which by onAccountChange are digits.
        if (_mode.value == 0) {
            if (mobile.isBlank()) { _error.value = "请输入手机号或荟音号"; return }
        } else {
            if (mobile.length != 11) { _error.value = "请输入 11 位手机号"; return }
        }
        _submitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                if (_mode.value == 0) {
                    // Returning from inside try still runs finally, so _submitting is reset even
                    // when validation fails here.
                    if (_password.value.isBlank()) { _error.value = "请输入密码"; return@launch }
                    onLoginSuccess(GroupBuyProviderApi.login(mobile, _password.value))
                } else {
                    // onCodeChange caps the code at 6 digits, so this passes only for exactly 6.
                    if (_code.value.length < 6) { _error.value = "请输入 6 位验证码"; return@launch }
                    onLoginSuccess(GroupBuyProviderApi.loginBySms(mobile, _code.value))
                }
            } catch (e: ApiException) {
                _error.value = gbMerchantErrorText(e)
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 登录失败: ${e.message}")
            } finally {
                _submitting.value = false
            }
        }
    }

    /** 荟音账号快捷登录（复用 App 登录态） */
    fun loginByApp() {
        if (_appSubmitting.value) return
        if (!AccountManager.isLoggedIn()) {
            _error.value = "请先登录荟音账号"
            return
        }
        if (!_agreed.value) {
            _error.value = "请先阅读并同意《荟音团购服务商合作协议》"
            return
        }
        _appSubmitting.value = true
        _error.value = ""
        screenModelScope.launch {
            try {
                onLoginSuccess(GroupBuyProviderApi.loginByApp())
            } catch (e: ApiException) {
                // Error code 40401 gets its own message telling the user to register first. All
                // other codes use the shared merchant error text.
                _error.value = if (e.code == 40401) "当前荟音账号还没有入驻服务商，请先注册" else gbMerchantErrorText(e)
            } catch (e: Exception) {
                _error.value = gbMerchantErrorText(e)
                if (AppConfig.App.debug) println("🟡 [$TAG] 荟音账号快捷登录失败: ${e.message}")
            } finally {
                _appSubmitting.value = false
            }
        }
    }

    private fun onLoginSuccess(auth: GroupBuyProviderAuthData) {
        // A blank token or an expireAt of zero or less saves nothing and leaves target unchanged,
        // so the screen does not navigate.
        if (auth.token.isBlank() || auth.expireAt <= 0) {
            _error.value = "登录失败：服务端未返回有效登录态"
            if (AppConfig.App.debug) println("🟡 [$TAG] 登录返回 token 为空或 expire_at 无效: ${auth.expireAt}")
            return
        }
        // With no provider in the response, audit becomes 0, which routes to the application page.
        val audit = auth.provider?.auditStatus ?: 0
        // A missing provider or account is saved as blank strings rather than being rejected.
        GroupBuyProviderSession.save(
            auth.token,
            auth.expireAt,
            auth.provider?.id ?: "",
            auth.account?.id ?: "",
            auth.provider?.displayName ?: "",
            auth.account?.role ?: "",
            gbProviderRegionText(auth.region),
            audit,
        )
        // 审核状态 30 = 已通过
        _target.value = if (audit == 30) TARGET_WORKBENCH else TARGET_APPLY
    }

    /**
     * Emits 60, 59, … down to 0, waiting one second after each value except 0. That makes 61
     * values over about 60 seconds, and the final 0 unlocks resend.
     */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            var remaining = 60
            while (remaining >= 0) {
                _countdown.value = remaining
                if (remaining > 0) delay(1000)
                remaining--
            }
        }
    }

    /**
     * These are the values target can take. Its initial 0 means no login has finished yet.
     */
    companion object {
        const val TARGET_WORKBENCH = 1
        const val TARGET_APPLY = 2
        private const val TAG = "GroupBuyProviderLogin"
    }
}
