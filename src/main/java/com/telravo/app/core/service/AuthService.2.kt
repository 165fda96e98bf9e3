package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.model.AuthModel02
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager

object AuthService {
    /**
     * 微信授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByWechat(authCode: String): LoginResult {
        return try {
            val resp = AuthApi.loginByWechat(authCode)
            val accountId = AccountManager.wechatAccountId()
            // setupRequired is checked before isPhoneBound, so an account needing setup goes to
            // binding even if a phone is already bound.
            if (resp.setupRequired) {
                // The token is passed on as the temporary token for bindPhoneForThirdParty, so an
                // empty one would fail later. Reject it here instead.
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.WECHAT, needSetup = true)
            } else if (resp.isPhoneBound()) {
                handleLoginResponse(resp, accountId, AccountManager.LoginType.WECHAT)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.WECHAT)
            }
        } catch (e: Exception) {
            // Any failure, including one from handleLoginResponse, becomes an Error result instead
            // of propagating.
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 抖音授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByDouyin(authCode: String): LoginResult {
        return try {
            val resp = AuthApi.loginByDouyin(authCode)
            val accountId = AccountManager.douyinAccountId()
            if (resp.setupRequired) {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.DOUYIN, needSetup = true)
            } else if (resp.isPhoneBound()) {
                handleLoginResponse(resp, accountId, AccountManager.LoginType.DOUYIN)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.DOUYIN)
            }
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 苹果授权登录
     * 未绑定时返回 NeedBindPhone，需调用 bindPhoneForThirdParty 完成绑定
     */
    suspend fun loginByApple(
        authorizationCode: String,
        identityToken: String,
        userIdentifier: String
    ): LoginResult {
        return try {
            val resp = AuthApi.loginByApple(authorizationCode, identityToken, userIdentifier)
            val accountId = AccountManager.appleAccountId(userIdentifier)
            if (resp.setupRequired) {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.APPLE, needSetup = true)
            } else if (resp.isPhoneBound()) {
                // Only the Apple flow passes userIdentifier on to handleLoginResponse.
                handleLoginResponse(resp, accountId, AccountManager.LoginType.APPLE, userIdentifier)
            } else {
                if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
                LoginResult.NeedBindPhone(resp.token, accountId, AccountManager.LoginType.APPLE)
            }
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 第三方登录后绑定手机号，成功后完成登录。
     *
     * @param tempToken  第三方授权返回的临时 Token
     * @param accountId  AccountManager 账号标识
     * @param loginType  第三方登录方式
     * @param phone      要绑定的手机号
     * @param code       短信验证码
     * @param confirmBind 是否确认绑定（服务端返回 409 时需确认）
     */
    suspend fun bindPhoneForThirdParty(
        tempToken: String,
        accountId: String,
        loginType: AccountManager.LoginType,
        phone: String,
        code: String,
        confirmBind: Boolean = false
    ): LoginResult {
        return try {
            val resp = AuthApi.bindPhone(phone, code, tempToken, confirmBind)
            // The ban check comes before the token check, so a banned account maps to Banned even
            // when no token was returned.
            if (resp.isBanned()) return LoginResult.Banned
            if (resp.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
            handleLoginResponse(resp, accountId, loginType)
        } catch (e: ApiException) {
            // A 409 from the bind call means the phone needs explicit confirmation. The caller
            // should retry with confirmBind = true, so this catch must stay ahead of the generic
            // one.
            if (e.code == 409) LoginResult.NeedConfirmBind(phone)
            else LoginResult.Error(e.serverMessage.ifEmpty { "绑定手机号失败" })
        } catch (e: Exception) {
            // Falls back to a fixed text when the exception carries no message.
            LoginResult.Error(e.message ?: "绑定手机号失败")
        }
    }

}
