/*
 * Keeps the state of a password login form in StateFlows and turns a login tap into an
 * authentication call. onLogin checks the fields and copies the trimmed account and the raw
 * password into pending fields. If captcha is on, it bumps a tick for the UI to launch the
 * captcha, and the UI must then report back through onCaptchaResult; otherwise it logs in at once.
 * doLogin sends the copied credentials to AuthService and routes on the result.
 */
package com.telravo.app.features.login

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.captcha.AliyunCaptchaResult
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PasswordLoginScreenModel(
    private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal,
    initialAccount: String = ""
) : ScreenModel {

    private val _account = MutableStateFlow(initialAccount)
    val account = _account.asStateFlow()

    private val _password = MutableStateFlow("")
    val password = _password.asStateFlow()

    private val _passwordVisible = MutableStateFlow(false)
    val passwordVisible = _passwordVisible.asStateFlow()

    private val _rememberPassword = MutableStateFlow(false)
    val rememberPassword = _rememberPassword.asStateFlow()

    private val _loginEnabled = MutableStateFlow(false)
    val loginEnabled = _loginEnabled.asStateFlow()

    private val _isLoggingIn = MutableStateFlow(false)
    val isLoggingIn = _isLoggingIn.asStateFlow()

    /**
     * Each launch gets a new counter value. StateFlow drops equal values, so a repeated launch
     * still reaches collectors.
     */
    private val _captchaLaunchTick = MutableStateFlow(0)
    val captchaLaunchTick = _captchaLaunchTick.asStateFlow()
    private var pendingCaptchaAction: PendingCaptchaAction? = null

    /**
     * These are copied when the tap happens, so edits made while the captcha is open do not change
     * what gets submitted.
     */
    private var pendingCaptchaPhone = ""
    private var pendingCaptchaPassword = ""

    fun onAccountChange(value: String) {
        _account.value = value
        recomputeLoginEnabled()
    }

    fun onPasswordChange(value: String) {
        _password.value = value
        recomputeLoginEnabled()
    }

    fun togglePasswordVisible() {
        _passwordVisible.value = !_passwordVisible.value
    }

    fun toggleRememberPassword() {
        _rememberPassword.value = !_rememberPassword.value
    }

    fun onLogin() {
        if (_account.value.isBlank()) {
            AppToast.show("请输入账号")
            return
        }
        if (_password.value.isBlank()) {
            AppToast.show("请输入密码")
            return
        }
        // This stops a second submission while a login coroutine is still running.
        if (_isLoggingIn.value) return
        // Only the account is trimmed. The password is sent exactly as typed.
        pendingCaptchaPhone = _account.value.trim()
        pendingCaptchaPassword = _password.value
        if (AppConfigApi.cachedSystemSettings.captchaEnabled) {
            pendingCaptchaAction = PendingCaptchaAction.PasswordLogin
            // Bumping the tick tells the UI to launch the captcha.
            _captchaLaunchTick.value += 1
        } else {
            doLogin(null)
        }
    }

    fun onCaptchaResult(result: AliyunCaptchaResult) {
        when (result) {
            is AliyunCaptchaResult.Success -> {
                val action = pendingCaptchaAction
                // The pending action is cleared before dispatch, so a second Success with nothing
                // pending returns without logging in again.
                pendingCaptchaAction = null
                when (action ?: return) {
                    PendingCaptchaAction.PasswordLogin -> doLogin(result.captchaVerifyParam)
                }
            }
            is AliyunCaptchaResult.Cancelled -> pendingCaptchaAction = null
            is AliyunCaptchaResult.Error -> {
                pendingCaptchaAction = null
                AppToast.show(result.message)
            }
        }
    }

    private fun doLogin(captchaVerifyParam: String?) {
        // This is set before launching the coroutine, so the UI can show the busy state straight
        // away.
        _isLoggingIn.value = true
        screenModelScope.launch {
            try {
                val phone = pendingCaptchaPhone
                val password = pendingCaptchaPassword
                // In AddAccount mode, AuthService prepares for another account before credentials
                // are sent.
                if (mode == AuthService.LoginMode.AddAccount) {
                    AuthService.prepareForNewAccount()
                }
                when (val result = AuthService.loginByPassword(phone, password, captchaVerifyParam)) {
                    is AuthService.LoginResult.Success -> {
                        PostLoginRouter.goAfterLogin(
                            result.appealApproved,
                            result.profileCompleted,
                        )
                    }
                    is AuthService.LoginResult.Error -> {
                        AppToast.show(result.message)
                    }
                    is AuthService.LoginResult.NeedBindPhone -> Unit
                    is AuthService.LoginResult.NeedConfirmBind -> Unit
                    is AuthService.LoginResult.Banned -> {
                        AppToast.show("该账号已被封禁，请联系客服")
                    }
                    is AuthService.LoginResult.NeedDeviceAuth -> {
                        // The device auth screen gets the phone, ticket and login type from the
                        // result, not from the form.
                        AppNavigator.push(
                            DeviceAuthScreen(result.phone, result.deviceAuthTicket, result.loginType),
                        )
                    }
                }
            } finally {
                // Putting this in finally resets the busy flag on every outcome, including
                // exceptions and coroutine cancellation.
                _isLoggingIn.value = false
            }
        }
    }

    private enum class PendingCaptchaAction {
        PasswordLogin,
    }

    /**
     * Both fields must contain non-whitespace text. For example, an account of "  " leaves login
     * disabled.
     */
    private fun recomputeLoginEnabled() {
        _loginEnabled.value = _account.value.isNotBlank() && _password.value.isNotBlank()
    }
}
