/*
 * Decides which screen follows a login, a registration or a third-party login result, and re-opens
 * the profile screen when the cached user's profile is incomplete. The final destinations
 * (profile, appeal-approved, home) replace the whole stack through replaceAllSafe, while the
 * third-party setup and phone-binding screens are pushed on top. handleThirdPartyResult routes
 * successful results into goAfterLogin and shows a toast for errors and bans.
 */
package com.telravo.app.features.login

import com.telravo.app.api.MineApi
import com.telravo.app.api.model.AppealApprovedInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.home.HomeScreen

/**
 * 登录 / 注册成功后的统一导航分发器。
 */
object PostLoginRouter {

    /** 资料未补全 → 资料页；需展示申诉通过 → 申诉通过页；否则进入首页 */
    fun goAfterLogin(appealApproved: AppealApprovedInfo? = null, profileCompleted: Boolean = true) {
        // The profile check runs first, so an incomplete profile wins even when an appeal notice
        // is pending; the notice is then left unmarked.
        if (!profileCompleted) {
            AppNavigator.replaceAllSafe(CompleteProfileScreen())
            return
        }
        // The appeal is marked as shown only on this branch, just before its screen replaces the
        // stack.
        if (AuthService.shouldShowAppealApproved(appealApproved)) {
            AuthService.markAppealApprovedShown(appealApproved)
            AppNavigator.replaceAllSafe(AppealApprovedScreen())
            return
        }
        AppNavigator.replaceAllSafe(HomeScreen())
    }

    /** 注册成功：进入资料页 */
    fun goAfterRegister() {
        AppNavigator.replaceAllSafe(CompleteProfileScreen())
    }

    /** 第三方 login 响应后的统一分流 */
    fun handleThirdPartyResult(result: AuthService.LoginResult) {
        when (result) {
            is AuthService.LoginResult.Success -> goAfterLogin(result.appealApproved, result.profileCompleted)
            is AuthService.LoginResult.NeedBindPhone -> {
                // Both branches pass the same temp token, account id and login type; only
                // setupRequired picks the screen.
                if (result.setupRequired) {
                    AppNavigator.push(
                        ThirdPartySetupScreen(
                            tempToken = result.tempToken,
                            accountId = result.accountId,
                            loginType = result.loginType
                        )
                    )
                } else {
                    AppNavigator.push(
                        BindPhoneScreen(
                            wxTempToken = result.tempToken,
                            wechatAccountId = result.accountId,
                            wechatLoginType = result.loginType
                        )
                    )
                }
            }
            is AuthService.LoginResult.Error -> AppToast.show(result.message)
            is AuthService.LoginResult.Banned -> AppToast.show("该账号已被封禁，请联系客服")
            is AuthService.LoginResult.NeedDeviceAuth,
            is AuthService.LoginResult.NeedConfirmBind -> Unit
        }
    }

    /** 若缓存用户资料未补全 → 重新唤起资料页 */
    fun resumeIfProfileIncomplete() {
        // With no cached user, nothing happens.
        val localUser = MineApi.cachedLocalUser ?: return
        if (!localUser.profileCompleted) {
            AppNavigator.replaceAllSafe(CompleteProfileScreen())
        }
    }
}
