/*
 * Submits the entered phone and code to bind a third-party login, then navigates on success or
 * ends the submit state and reports the outcome.
 */
package com.telravo.app.features.login

import androidx.compose.runtime.MutableState
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast

/**
 * The state holders belong to the calling screen; only isSubmitting and showConfirmBind are
 * written back, while phone and code are read.
 */
internal suspend fun bindPhoneDoBind(
    screen: BindPhoneScreen,
    confirmed: Boolean,
    phone: MutableState<String>,
    code: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    showConfirmBind: MutableState<Boolean>,
) {
    // Success leaves isSubmitting set while navigation takes over; every other result clears it,
    // and NeedConfirmBind also opens the confirm dialog.
    when (val result = AuthService.bindPhoneForThirdParty(
        screen.tempToken, screen.accountId, screen.loginType,
        phone.value, code.value, confirmed
    )) {
        is AuthService.LoginResult.Success -> PostLoginRouter.goAfterLogin(result.appealApproved, result.profileCompleted)
        is AuthService.LoginResult.Error -> { isSubmitting.value = false; AppToast.show(result.message) }
        is AuthService.LoginResult.Banned -> { isSubmitting.value = false; AppToast.show("该账号已被封禁，请联系客服") }
        is AuthService.LoginResult.NeedConfirmBind -> { isSubmitting.value = false; showConfirmBind.value = true }
        is AuthService.LoginResult.NeedDeviceAuth -> isSubmitting.value = false
        is AuthService.LoginResult.NeedBindPhone -> isSubmitting.value = false
    }
}
