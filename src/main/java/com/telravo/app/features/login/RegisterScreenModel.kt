/*
 * Holds the state of a phone-or-email registration and password-reset form as StateFlows, cleans
 * each keystroke and decides when a verification code may be sent and the form submitted. Input
 * handlers filter text, write the private flows and then call recomputeActionEnabled, so
 * actionEnabled tracks validity, while accountInputError is derived reactively through combine.
 * sendCode starts a countdown coroutine next to a network request whose type depends on mode.
 * onAction re-validates every field and then calls AuthService to register or reset, with
 * _isSubmitting blocking a second submit. countdownJob is shared by sendCode, cancelCountdown and
 * onDispose.
 */
package com.telravo.app.features.login

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.text.Regex

/**
 * mode is fixed for the life of the model and selects which AuthService call is made, which
 * account error text is shown and whether the agreement box is required.
 */
class RegisterScreenModel(
    val mode: RegisterPageMode = RegisterPageMode.Register,
) : ScreenModel {

    companion object {
        /**
         * The phone filter caps input at this length, which matches the 11 digits PHONE_REGEX
         * demands, so a typed number can never be longer than a valid one.
         */
        const val PHONE_MAX_LENGTH = 11
        // 邮箱最大长度
        const val EMAIL_MAX_LENGTH = 200
        // 手机号有效长度 11 位
        const val PHONE_VALID_LENGTH = 11
        // 手机号：1[3-9]\d{9} —— 11 位，1 开头，第二位 3-9
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
        /**
         * Only onAction checks this exact length; recomputeActionEnabled just needs a non-blank
         * code, so the button can be enabled with a 4-digit code and the toast then rejects it.
         */
        const val CODE_LENGTH = 6
        /**
         * The countdown loop emits 60, 59 … 0, which is 61 values with 60 one-second delays
         * between them.
         */
        const val COUNTDOWN_SECONDS = 60
    }

    /**
     * Starts as PHONE, so on the forgot-password page an empty or all-digit input is treated as a
     * phone number.
     */
    private val _accountType = MutableStateFlow(RegisterAccountType.PHONE)
    val accountType: StateFlow<RegisterAccountType> = _accountType.asStateFlow()

    private val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    /**
     * 当前账号输入的格式错误提示。输入为空时不提示，只有非空且不合法时才给出文案，
     * 合法时为 null。
     */
    val accountInputError: StateFlow<String?> =
        combine(_accountType, _phoneNumber, _email) { type, phone, email ->
            when (type) {
                // Example: phone "138" is non-empty and fails the regex, so the type-specific
                // message is shown; "" gives null, and a valid 11-digit number also gives null.
                RegisterAccountType.PHONE -> if (phone.isNotEmpty() && !isPhoneValid(phone)) accountInvalidMessage(type) else null
                RegisterAccountType.EMAIL -> if (email.isNotEmpty() && !isEmailValid(email)) accountInvalidMessage(type) else null
            }
        }.stateIn(screenModelScope, SharingStarted.Eagerly, null)

    private val _verificationCode = MutableStateFlow("")
    val verificationCode: StateFlow<String> = _verificationCode.asStateFlow()

    private val _isCountingDown = MutableStateFlow(false)
    val isCountingDown: StateFlow<Boolean> = _isCountingDown.asStateFlow()

    private val _countdownSeconds = MutableStateFlow(0)
    val countdownSeconds: StateFlow<Int> = _countdownSeconds.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _passwordVisible = MutableStateFlow(false)
    val passwordVisible: StateFlow<Boolean> = _passwordVisible.asStateFlow()

    private val _isAgreementChecked = MutableStateFlow(false)
    val isAgreementChecked: StateFlow<Boolean> = _isAgreementChecked.asStateFlow()

    /**
     * Unlike accountInputError this is not derived by a flow; it changes only when
     * recomputeActionEnabled runs, so every handler that affects validity must call it.
     */
    private val _actionEnabled = MutableStateFlow(false)
    val actionEnabled: StateFlow<Boolean> = _actionEnabled.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Set by sendCode and cleared by cancelCountdown and onDispose; it is null whenever no
     * countdown has been started since the last reset.
     */
    private var countdownJob: Job? = null

    /** 退出页面时停掉倒计时协程，避免协程在 ScreenModel dispose 后继续更新 state。 */
    override fun onDispose() {
        countdownJob?.cancel()
        countdownJob = null
        super.onDispose()
    }

    fun onAccountTypeChange(type: RegisterAccountType) {
        // Returning early keeps the entered code when the already selected type is chosen again.
        if (_accountType.value == type) return
        _accountType.value = type
        // A code belongs to the account it was sent to, so it is cleared on every type switch.
        _verificationCode.value = ""
        // 切账号类型视为新会话，停掉正在跑的倒计时，避免按钮带着未消耗完的 60 秒跳到新账号上
        cancelCountdown()
        recomputeActionEnabled()
    }

    /** 停止验证码按钮倒计时并重置倒计时状态。 */
    private fun cancelCountdown() {
        countdownJob?.cancel()
        countdownJob = null
        // Both flags are reset here because cancelling the job stops its loop before it can set
        // isCountingDown to false itself.
        _isCountingDown.value = false
        _countdownSeconds.value = 0
    }

    fun onPhoneNumberChange(value: String) {
        // 过滤非数字字符后再截取前 11 位，粘贴含空格或不可见字符的号码也能得到正确结果
        val filtered = value.filter { it.isDigit() }.take(PHONE_MAX_LENGTH)
        // Skipping an unchanged value avoids a redundant emission and a needless recompute.
        if (_phoneNumber.value != filtered) {
            _phoneNumber.value = filtered
            recomputeActionEnabled()
        }
    }

    fun onEmailChange(value: String) {
        // 邮箱只接受 0x21..0x7F 范围内的 ASCII 字符，过滤空白、BOM、零宽字符、全角字符等。
        // 复制网页邮箱常带不可见字符（如 U+200B），在输入端过滤后用户根本打不进这些字符。
        val filtered = value.filter { ch -> ch.code in 0x21..0x7F }.take(EMAIL_MAX_LENGTH)
        if (_email.value != filtered) {
            _email.value = filtered
            recomputeActionEnabled()
        }
    }

    /**
     * 忘记密码页根据输入内容自动设 accountType：含 '@' / 字母 / '.' / '_' / '-' → EMAIL，否则 → PHONE。
     */
    fun onForgotAccountChange(value: String) {
        val looksLikeEmail = value.any { it == '@' || it.isLetter() || it == '.' || it == '_' || it == '-' }
        val newType = if (looksLikeEmail) RegisterAccountType.EMAIL else RegisterAccountType.PHONE
        if (_accountType.value != newType) {
            _accountType.value = newType
            _verificationCode.value = ""
            // 切换 PHONE ↔ EMAIL = 一次新会话；onForgotAccountChange 逐字符触发，可能多次跨类型，
            // 每次都要停掉旧倒计时才不会让按钮带着上一种类型的剩余时间跳到新输入框上。
            cancelCountdown()
        }
        // Only the field matching the detected type is written; the other one keeps whatever it
        // last held.
        if (newType == RegisterAccountType.EMAIL) {
            val f = value.filter { it.code in 0x21..0x7F }.take(EMAIL_MAX_LENGTH)
            if (_email.value != f) _email.value = f
        } else {
            val f = value.filter { it.isDigit() }.take(PHONE_MAX_LENGTH)
            if (_phoneNumber.value != f) _phoneNumber.value = f
        }
        recomputeActionEnabled()
    }

    fun onVerificationCodeChange(value: String) {
        // Only non-digits are dropped and length is not limited, e.g. "12 34 56" becomes "123456".
        val filtered = value.filter { it.isDigit() }
        if (_verificationCode.value != filtered) {
            _verificationCode.value = filtered
            recomputeActionEnabled()
        }
    }

    /**
     * 密码字符集不做限制：用户输任何字符都接受，长度在 [isPasswordValid] 校验。
     */
    fun onPasswordChange(value: String) {
        if (_password.value != value) {
            _password.value = value
            recomputeActionEnabled()
        }
    }

    fun togglePasswordVisible() {
        // Visibility has no effect on validity, so no recompute is needed here.
        _passwordVisible.value = !_passwordVisible.value
    }

    fun toggleAgreement() {
        _isAgreementChecked.value = !_isAgreementChecked.value
        recomputeActionEnabled()
    }

    fun sendCode() {
        // The account is checked first, so an invalid account shows a toast even while a countdown
        // is running.
        if (!isAccountValid()) {
            AppToast.show(accountInvalidMessage(_accountType.value))
            return
        }
        // 倒计时期间静默忽略重复点击，不弹 toast —— 上方按钮本身就在滚秒，弹 toast 是噪音
        if (_isCountingDown.value) return

        // The flags are set synchronously before any coroutine starts, so a second tap arriving
        // immediately already sees isCountingDown and returns.
        _isCountingDown.value = true
        _countdownSeconds.value = COUNTDOWN_SECONDS

        // Cancelling any previous job keeps at most one countdown loop writing _countdownSeconds.
        countdownJob?.cancel()
        countdownJob = screenModelScope.launch {
            for (i in COUNTDOWN_SECONDS downTo 0) {
                _countdownSeconds.value = i
                if (i > 0) delay(1_000)
            }
            // Reached only when the loop runs to 0 without the job being cancelled.
            _isCountingDown.value = false
        }

        // 调用后端发送验证码。注册页 type=0，忘记密码页 type=2，由 [mode] 决定。
        screenModelScope.launch {
            val sendType: String
            val result = when (mode) {
                RegisterPageMode.Register -> {
                    sendType = "0"
                    when (_accountType.value) {
                        RegisterAccountType.PHONE -> AuthService.sendSmsCode(_phoneNumber.value, sendType)
                        RegisterAccountType.EMAIL -> AuthService.sendEmailCode(_email.value, sendType)
                    }
                }
                RegisterPageMode.ForgotPassword -> {
                    sendType = "2"
                    when (_accountType.value) {
                        RegisterAccountType.PHONE -> AuthService.sendSmsCode(_phoneNumber.value, sendType)
                        RegisterAccountType.EMAIL -> AuthService.sendEmailCode(_email.value, sendType)
                    }
                }
            }
            // On success the countdown keeps running; only an error stops it early.
            when (result) {
                is AuthService.SendCodeResult.Success -> {
                    // 服务端随响应返回验证码时自动填充；未返回则不动 [_verificationCode]，用户照常输入。
                    if (result.verifyCode.isNotEmpty()) {
                        _verificationCode.value = result.verifyCode
                        recomputeActionEnabled()
                    }
                }
                is AuthService.SendCodeResult.Error -> {
                    AppToast.show(result.message)
                    // 失败立即重置倒计时，让用户重试
                    _isCountingDown.value = false
                    // Cancelling the job stops its loop, so its final isCountingDown = false line
                    // never runs; the line above resets the flag instead.
                    countdownJob?.cancel()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order (account, code length, password length, agreement in Register
     * mode only), and the first failure shows one toast and stops.
     */
    fun onAction() {
        // 账号校验：注册模式按账号类型给文案，忘记密码模式给"请输入正确的手机号或邮箱"——
        // 因为同一输入框兼容两种账号。
        if (!isAccountValid()) {
            AppToast.show(accountInvalidMessage(_accountType.value))
            return
        }
        // Input is not capped, so the exact length is checked here. Codes shorter or longer than
        // CODE_LENGTH are rejected.
        if (_verificationCode.value.length != CODE_LENGTH) {
            AppToast.show("请输入6位验证码")
            return
        }
        if (!isPasswordValid()) {
            AppToast.show("请输入8-16位密码")
            return
        }
        if (mode == RegisterPageMode.Register && !_isAgreementChecked.value) {
            AppToast.show("请先阅读并同意用户协议")
            return
        }
        // 防重复提交：请求返回前 _isSubmitting 为 true，再次点击直接忽略
        if (_isSubmitting.value) return
        // The flag is set before launch, so a second call made before the coroutine starts already
        // sees it and returns.
        _isSubmitting.value = true
        screenModelScope.launch {
            // 注册页 / 忘记密码页共用同一输入框：accountType 决定用手机号还是邮箱提交
            val phone = _phoneNumber.value
            val email = _email.value
            val code = _verificationCode.value
            val pwd = _password.value
            when (mode) {
                RegisterPageMode.Register -> {
                    val result = if (_accountType.value == RegisterAccountType.EMAIL) {
                        AuthService.registerByEmail(email, code, pwd)
                    } else {
                        AuthService.registerByPhone(phone, code, pwd)
                    }
                    when (result) {
                        is AuthService.RegisterResult.Success -> PostLoginRouter.goAfterRegister()
                        is AuthService.RegisterResult.Error -> AppToast.show(result.message)
                    }
                }
                RegisterPageMode.ForgotPassword -> {
                    // 邮箱 trim 一次，号码不动
                    val account = if (_accountType.value == RegisterAccountType.EMAIL) email.trim() else phone
                    val result = AuthService.forgotPassword(account, code, pwd)
                    when (result) {
                        is AuthService.ForgotPasswordResult.Success -> {
                            // 重置成功：提示后返回上一页
                            AppToast.show("密码重置成功")
                            AppNavigator.pop()
                        }
                        is AuthService.ForgotPasswordResult.Error -> AppToast.show(result.message)
                    }
                }
            }
            // Reached after both the success and the error branches, which enables submitting
            // again.
            _isSubmitting.value = false
        }
    }

    /**
     * 行为按 [mode] 分支：
     * - [RegisterPageMode.Register]：账号 + 验证码 + 密码 + 协议勾选
     * - [RegisterPageMode.ForgotPassword]：账号 + 验证码 + 密码（不要协议勾选）
     */
    private fun recomputeActionEnabled() {
        // Each part is recomputed from current state on every call instead of being updated
        // incrementally.
        val accountValid = isAccountValid()
        val codeValid = _verificationCode.value.isNotBlank()
        val passwordValid = isPasswordValid()
        _actionEnabled.value = when (mode) {
            // 验证码只要非空就允许点击，密码则要满足长度
            RegisterPageMode.Register -> accountValid && codeValid && passwordValid && _isAgreementChecked.value
            // The only difference between the modes is the agreement flag, which ForgotPassword
            // ignores.
            RegisterPageMode.ForgotPassword -> accountValid && codeValid && passwordValid
        }
    }

    /**
     * Only the field of the active type counts; a valid email does not help while PHONE is
     * selected.
     */
    private fun isAccountValid(): Boolean = when (_accountType.value) {
        RegisterAccountType.PHONE -> isPhoneValid(_phoneNumber.value)
        RegisterAccountType.EMAIL -> isEmailValid(_email.value)
    }

    /**
     * 手机号合法性：trim 后匹配 [PHONE_REGEX]（1 开头 + 10 位数字，共 11 位）。
     */
    private fun isPhoneValid(raw: String): Boolean = PHONE_REGEX.matches(raw.trim())

    /** 验证码发送 / 提交前的账号格式错误文案。忘记密码走 mode，文案改提"手机号或邮箱"，注册走具体类型。 */
    private fun accountInvalidMessage(type: RegisterAccountType): String = when (mode) {
        // ForgotPassword ignores the type because one box accepts both kinds of account.
        RegisterPageMode.ForgotPassword -> "请输入正确的手机号或邮箱"
        else -> when (type) {
            RegisterAccountType.PHONE -> "请输入正确的手机号码"
            RegisterAccountType.EMAIL -> "请输入正确的邮箱地址"
        }
    }

    /**
     * 邮箱合法性（trim 后判断）：
     *  - 非空且长度 ≤ [EMAIL_MAX_LENGTH]
     *  - 恰好一个 '@'，且不在首位、不在末位
     *  - local part 非空，且不含 `() <> [] \ , ; :`，防止粘贴 `" Joe Smith <joe@example.com>" ` 这类脏串
     *  - domain 含 '.'，且不以 '.' 开头或收尾
     */
    private fun isEmailValid(raw: String): Boolean {
        val value = raw.trim()
        if (value.isEmpty() || value.length > EMAIL_MAX_LENGTH) return false
        if (value.count { it == '@' } != 1) return false
        // With a single '@', lastIndexOf returns the same index as indexOf would.
        val at = value.lastIndexOf('@')
        // at == 0 rejects "@b.c" and the second test rejects "a@", so the local part and the
        // domain are both non-empty after this.
        if (at <= 0 || at == value.length - 1) return false
        val local = value.substring(0, at)
        if (local.isEmpty()) return false
        // local part 禁止包含 `() <> [] \ , ; :`
        if (local.any { it in "()<>[]\\,;:" }) return false
        val domain = value.substring(at + 1)
        if (domain.startsWith(".") || domain.endsWith(".")) return false
        if (!domain.contains('.')) return false
        return true
    }

    // 密码长度 8-16 位
    private fun isPasswordValid(): Boolean = _password.value.length in 8..16
}
