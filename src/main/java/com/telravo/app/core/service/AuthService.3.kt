package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.model.AuthModel02
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.DeviceInfo

object AuthService {

    /**
     * 补全第三方登录信息：绑定手机号 + 设置密码
     * @param confirmBind 是否确认绑定该手机号
     */
    suspend fun completeThirdPartySetup(
        tempToken: String,
        accountId: String,
        loginType: AccountManager.LoginType,
        phone: String,
        code: String,
        password: String,
        confirmBind: Boolean
    ): LoginResult {
        // ApiException must stay before the generic Exception branch, or its HTTP code could never
        // be checked.
        return try {
            val response = AuthApi.completeThirdPartySetup(phone, code, password, tempToken, confirmBind)
            // Checked before the token, so a banned account yields Banned even when no token comes
            // back.
            if (response.isBanned) return LoginResult.Banned
            // An empty token never reaches handleLoginResponse.
            if (response.token.isEmpty()) return LoginResult.Error("服务端未返回有效 Token，请重试")
            handleLoginResponse(response, accountId, loginType)
        } catch (e: ApiException) {
            // 409 → 需要用户确认绑定该手机号
            if (e.code == 409) {
                // The phone is returned so the caller can repeat this call with confirmBind set to
                // true.
                return LoginResult.NeedConfirmBind(phone)
            }
            return LoginResult.Error(friendlyLoginError(e))
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /**
     * 用已有的 token 与 shopToken 直接完成登录。
     */
    suspend fun completeDeviceLogin(token: String, shopToken: String, phone: String, loginType: AccountManager.LoginType): LoginResult {
        return try {
            // No network call is made: the response is built locally from the given tokens, and
            // phone is used as the account id.
            val response = AuthModel02(token, shopToken)
            handleLoginResponse(response, phone, loginType)
        } catch (e: Exception) {
            LoginResult.Error(e.message ?: "人气爆棚")
        }
    }

    /** 设备变更后，短信验证 + 实名恢复 */
    suspend fun recoverDevice(
        phone: String,
        code: String,
        realName: String,
        idCardNo: String
    ): LoginResult {
        return try {
            val response = AuthApi.deviceAuthRecover(
                phone = phone,
                code = code,
                realName = realName,
                idCardNo = idCardNo,
                deviceNo = DeviceInfo.getDeviceId()
            )
            // Recovery always records the login type as SMS_CODE.
            handleLoginResponse(response, phone, AccountManager.LoginType.SMS_CODE)
        } catch (e: Exception) {
            LoginResult.Error(e.message ?: "恢复失败，请重试")
        }
    }

    // ==================== 忘记密码 ====================

    suspend fun forgotPassword(account: String, code: String, password: String): ForgotPasswordResult {
        return try {
            // Any result that does not throw counts as success.
            AuthApi.forgot(account, code, password)
            ForgotPasswordResult.Success
        } catch (e: Exception) {
            ForgotPasswordResult.Error(friendlyLoginError(e))
        }
    }

    // ==================== 短信验证码注册 ====================

    suspend fun registerByPhone(phone: String, code: String, password: String): RegisterResult {
        return try {
            val response = AuthApi.registerByPhone(phone, code, password, DeviceInfo.getDeviceId())
            val loginResult = handleLoginResponse(response, phone, AccountManager.LoginType.SMS_CODE)
            // This expression must cover every LoginResult case, so a new case needs a branch
            // here.
            when (loginResult) {
                is LoginResult.Success -> RegisterResult.Success
                is LoginResult.Error -> RegisterResult.Error(loginResult.message)
                is LoginResult.Banned -> RegisterResult.Error("该账号已被封禁，请联系客服")
                is LoginResult.NeedBindPhone -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedConfirmBind -> RegisterResult.Error("注册失败，请重试")
                is LoginResult.NeedDeviceAuth -> RegisterResult.Error("注册失败，请重试")
            }
        } catch (e: Exception) {
            RegisterResult.Error(e.message ?: "人气爆棚")
        }
    }

}
