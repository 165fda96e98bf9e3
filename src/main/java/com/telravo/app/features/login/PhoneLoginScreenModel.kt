/*
 * Drives a phone-number SMS login form. Input handlers filter text into StateFlows, and every
 * change to the phone, the code or the agreement recomputes loginEnabled. When
 * cachedSystemSettings.captchaEnabled is set, sending a code first bumps captchaLaunchTick so the
 * UI can show the captcha and report back through onCaptchaResult; otherwise the send goes
 * straight to doSendSmsCode. A successful send starts a countdown job that blocks further sends
 * until it ends. onLogin validates the form, calls AuthService.loginBySmsCode and navigates
 * according to the result type.
 */
package com.telravo.app.features.login

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.captcha.AliyunCaptchaResult
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.home.HomeScreen
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 手机号登录 ScreenModel。
 * 管理验证码输入、倒计时、登录流程。
 */
class PhoneLoginScreenModel(
    private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal
) : ScreenModel {

    private val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()

    private val _smsCode = MutableStateFlow("")
    val smsCode: StateFlow<String> = _smsCode.asStateFlow()

    private val _isCountingDown = MutableStateFlow(false)
    val isCountingDown: StateFlow<Boolean> = _isCountingDown.asStateFlow()

    private val _countdownSeconds = MutableStateFlow(0)
    val countdownSeconds: StateFlow<Int> = _countdownSeconds.asStateFlow()

    private val _isAgreementChecked = MutableStateFlow(false)
    val isAgreementChecked: StateFlow<Boolean> = _isAgreementChecked.asStateFlow()

    private val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn: StateFlow<Boolean> = _isLoggingIn.asStateFlow()

    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    /**
     * 是否允许点击登录：手机号有效 + 验证码非空 + 协议已勾选。
     */
    private val _loginEnabled = MutableStateFlow(false)
    val loginEnabled: StateFlow<Boolean> = _loginEnabled.asStateFlow()

    /**
     * 阿里云验证码触发计数器：每次需要拉起验证码时 +1。
     */
    private val _captchaLaunchTick = MutableStateFlow(0)
    val captchaLaunchTick: StateFlow<Int> = _captchaLaunchTick.asStateFlow()

    /**
     * 当前 pending 的验证码动作，决定 onCaptchaResult 的 Success 分支执行什么。
     */
    private enum class PendingCaptchaAction {
        /** 验证通过后调用 sendSmsCode 接口 */
        SendSmsCode
    }
    /**
     * Null means no captcha request is outstanding, so a captcha result that arrives without one
     * is ignored.
     */
    private var pendingCaptchaAction: PendingCaptchaAction? = null

    /** 拉起验证码时绑定的手机号，避免验证期间用户改了输入框 */
    private var pendingCaptchaPhone: String = ""

    /** 表单内联错误。 */
    private val _inlineError = MutableStateFlow<String?>(null)
    val inlineError: StateFlow<String?> = _inlineError.asStateFlow()

    private var countdownJob: Job? = null

    /** 手机号变更 */
    fun onPhoneNumberChange(value: String) {
        // Non-digits are dropped before truncating, so pasting "138-0013-8000" yields
        // "13800138000". The equality check avoids clearing the inline error when the filtered
        // text is unchanged.
        val filtered = value.filter { it.isDigit() }.take(PHONE_MAX_LENGTH)
        if (_phoneNumber.value == filtered) return
        _phoneNumber.value = filtered
        _inlineError.value = null
        recomputeLoginEnabled()
    }

    /** 验证码变更 */
    fun onSmsCodeChange(value: String) {
        // Only digits are kept, but unlike the phone number there is no length cap.
        val filtered = value.filter { it.isDigit() }
        if (_smsCode.value == filtered) return
        _smsCode.value = filtered
        recomputeLoginEnabled()
    }

    /** 切换协议勾选 */
    fun toggleAgreement() {
        _isAgreementChecked.value = !_isAgreementChecked.value
        recomputeLoginEnabled()
    }

    /**
     * 清除内联错误（用户重新输入）
     */
    fun clearInlineError() {
        _inlineError.value = null
    }

    /**
     * 发送验证码。
     * 若 captchaEnabled=true，先弹阿里云验证码拿到 captchaVerifyParam 再上送；
     * 未启用则直接传 null。
     */
    fun sendSmsCode() {
        if (!isPhoneValid()) {
            _inlineError.value = "请输入正确的手机号码"
            return
        }
        // Checked after validation, so an invalid phone still shows its inline error even while a
        // countdown or a request is running.
        if (_isCountingDown.value || _isSendingCode.value) return
        if (AppConfigApi.cachedSystemSettings.captchaEnabled) {
            // Captures the number now, so the code is sent to the number entered when the captcha
            // opened, even if the field is edited during verification.
            pendingCaptchaPhone = _phoneNumber.value
            pendingCaptchaAction = PendingCaptchaAction.SendSmsCode
            // This is an increment rather than a flag because StateFlow emits only distinct
            // values, so each new request gives observers a new value.
            _captchaLaunchTick.value = _captchaLaunchTick.value + 1
            return
        }
        doSendSmsCode(_phoneNumber.value, null)
    }

    /**
     * 阿里云验证码结果回调。Cancelled / Error 清除待处理动作（Error 弹出提示）；
     * Success 携带 captchaVerifyParam 走真正的发码请求。
     */
    fun onCaptchaResult(result: AliyunCaptchaResult) {
        // The action is taken and cleared before branching, so Cancelled and Error also drop it
        // and a repeated result sends nothing.
        val action = pendingCaptchaAction
        pendingCaptchaAction = null
        when (result) {
            is AliyunCaptchaResult.Success -> {
                when (action) {
                    PendingCaptchaAction.SendSmsCode ->
                        doSendSmsCode(pendingCaptchaPhone, result.captchaVerifyParam)
                    null -> Unit
                }
            }
            is AliyunCaptchaResult.Cancelled -> {
                // 用户主动取消，不弹 toast
            }
            is AliyunCaptchaResult.Error -> {
                AppToast.show(result.message)
            }
        }
    }

    /** 实际的验证码发送逻辑，sceneType 固定为 "1"；captchaVerifyParam 在 captchaEnabled=false 时为 null */
    private fun doSendSmsCode(phone: String, captchaVerifyParam: String?) {
        // The captcha path reaches this method without the checks in sendSmsCode, so the in-flight
        // check is repeated here.
        if (_isSendingCode.value) return
        _isSendingCode.value = true

        screenModelScope.launch {
            when (val result = AuthService.sendSmsCode(
                phone = phone,
                type = "1",
                captchaVerifyParam = captchaVerifyParam
            )) {
                is AuthService.SendCodeResult.Success -> {
                    // startCountdown cancels any previous job, so a new success restarts the
                    // countdown from COUNTDOWN_SECONDS.
                    _isCountingDown.value = true
                    _countdownSeconds.value = COUNTDOWN_SECONDS
                    startCountdown()
                    // 后端返回了验证码时自动填入输入框
                    if (result.verifyCode.isNotEmpty()) {
                        // This assignment bypasses onSmsCodeChange, so the button state has to be
                        // recomputed explicitly.
                        _smsCode.value = result.verifyCode
                        recomputeLoginEnabled()
                    }
                }
                is AuthService.SendCodeResult.Error -> {
                    AppToast.show(result.message)
                }
            }
            // Reset after either branch, which allows another send once the request finishes.
            _isSendingCode.value = false
        }
    }

    /** 登录 */
    fun onLogin() {
        // The checks run in a fixed order, so on an empty form only the agreement toast is shown.
        // Errors here appear as toasts, not through inlineError.
        if (!_isAgreementChecked.value) {
            AppToast.show("请先阅读并同意用户协议")
            return
        }
        if (!isPhoneValid()) {
            AppToast.show("请输入正确的手机号码")
            return
        }
        if (_smsCode.value.isBlank()) {
            AppToast.show("请输入验证码")
            return
        }
        // The in-flight check comes after validation, so a second tap with invalid input still
        // shows a toast.
        if (_isLoggingIn.value) return

        _isLoggingIn.value = true

        screenModelScope.launch {
            // The values are read when the coroutine starts, and login uses these values.
            val phone = _phoneNumber.value
            val code = _smsCode.value

            // In AddAccount mode, prepareForNewAccount runs before the login request.
            if (mode == AuthService.LoginMode.AddAccount) {
                AuthService.prepareForNewAccount()
            }

            when (val result = AuthService.loginBySmsCode(phone, code)) {
                is AuthService.LoginResult.Success -> {
                    // 申诉通过且尚未展示过 → 跳转申诉通过页。
                    if (AuthService.shouldShowAppealApproved(result.appealApproved)) {
                        // The appeal is marked as shown before the stack is replaced.
                        AuthService.markAppealApprovedShown(result.appealApproved)
                        AppNavigator.replaceAllSafe(AppealApprovedScreen())
                    } else {
                        AppNavigator.replaceAllSafe(HomeScreen())
                    }
                }
                is AuthService.LoginResult.Error -> {
                    AppToast.show(result.message)
                }
                is AuthService.LoginResult.Banned -> {
                    AppToast.show("该账号已被封禁，请联系客服")
                }
                is AuthService.LoginResult.NeedDeviceAuth -> {
                    // This screen is pushed rather than replacing the stack, so the login screen
                    // stays beneath the device authorization screen.
                    AppNavigator.push(
                        DeviceAuthScreen(
                            phone = result.phone,
                            deviceAuthTicket = result.deviceAuthTicket,
                            loginType = result.loginType
                        )
                    )
                }
                is AuthService.LoginResult.NeedBindPhone,
                is AuthService.LoginResult.NeedConfirmBind -> {
                    // 无需处理
                }
            }

            // Reached after every branch, including after navigating away.
            _isLoggingIn.value = false
        }
    }

    /** 启动验证码倒计时 */
    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            // Publishes 61 values from 60 down to 0 and waits only after values above zero, so 60
            // one-second delays pass before isCountingDown becomes false.
            for (i in COUNTDOWN_SECONDS downTo 0) {
                _countdownSeconds.value = i
                if (i > 0) delay(1000)
            }
            _isCountingDown.value = false
        }
    }

    /** 重新计算登录按钮启用状态 */
    private fun recomputeLoginEnabled() {
        // Uses the same three conditions that onLogin checks, but ignores isLoggingIn.
        _loginEnabled.value = isPhoneValid() &&
            _smsCode.value.isNotBlank() &&
            _isAgreementChecked.value
    }

    /** 手机号是否有效（简单校验） */
    private fun isPhoneValid(): Boolean {
        // Valid means exactly 11 characters. Since onPhoneNumberChange keeps at most 11 digits,
        // this only checks that the entry is complete; the prefix is never examined.
        return _phoneNumber.value.length == PHONE_VALID_MIN_LENGTH
    }

    companion object {
        /** 验证码倒计时秒数 */
        const val COUNTDOWN_SECONDS = 60
        /** 手机号最大长度 */
        const val PHONE_MAX_LENGTH = 11
        /** 有效手机号长度 */
        const val PHONE_VALID_MIN_LENGTH = 11
    }

    override fun onDispose() {
        // Cancelling stops the countdown from updating state after the screen model is disposed.
        countdownJob?.cancel()
        countdownJob = null
        super.onDispose()
    }
}
