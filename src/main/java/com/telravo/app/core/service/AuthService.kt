package com.telravo.app.core.service

import com.telravo.app.api.AuthApi
import com.telravo.app.api.model.AuthModel02
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.DeviceInfo
import kotlinx.coroutines.sync.Mutex
import kotlin.time.TimeSource

object AuthService {

    private const val ERR_LOGIN_REPEAT = 10102

    private const val KEY_APPEAL_APPROVED_SHOWN_TIME = "appeal_approved_shown_time"

    @Volatile
    private var _isLoggingOut = false

    private var lastImTokenIssueMark: TimeSource.Monotonic.ValueTimeMark? = null

    private val imRecoveryMutex = Mutex()

    private var lastIssuedImToken: String = ""

    private var lastIssuedImTokenAccountId: String = ""

    /**
     * 30_000 ms is 30 seconds.
     */
    private val imTokenMinIntervalMs = 30_000L

    /** 密码登录 */
    suspend fun loginByPassword(
        phone: String,
        password: String,
        captchaVerifyParam: String? = null
    ): LoginResult {
        return try {
            val resp = AuthApi.loginPass(phone, password, DeviceInfo.getDeviceId(), captchaVerifyParam)
            // A device-auth challenge returns before handleLoginResponse, so the login is not
            // completed here. The ticket, phone and login type are handed back for the
            // verification step.
            if (resp.needDeviceAuth) {
                return LoginResult.NeedDeviceAuth(resp.deviceAuthTicket, phone, AccountManager.LoginType.PASSWORD)
            }
            handleLoginResponse(resp, phone, AccountManager.LoginType.PASSWORD)
        } catch (e: Exception) {
            // Any exception, whether from the network or from handleLoginResponse, becomes an
            // Error carrying a friendly message instead of propagating.
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /** 完成注册后的登录流程 */
    suspend fun completeRegisterLogin(resp: AuthModel02, phone: String): LoginResult {
        return try {
            // Accounts that finish registration are recorded with the PASSWORD login type.
            handleLoginResponse(resp, phone, AccountManager.LoginType.PASSWORD)
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }

    /** 发送短信验证码 */
    suspend fun sendSmsCode(
        phone: String,
        type: String,
        captchaVerifyParam: String? = null
    ): SendCodeResult {
        return try {
            val response = AuthApi.sendCode(phone, type, captchaVerifyParam = captchaVerifyParam)
            if (response.success) {
                // The server's verifyCode is passed through unchanged.
                SendCodeResult.Success(response.verifyCode)
            } else {
                // A reply that arrives but is not successful gets this fixed message. Thrown
                // errors go through friendlyLoginError instead.
                SendCodeResult.Error("验证码发送失败")
            }
        } catch (e: Exception) {
            SendCodeResult.Error(friendlyLoginError(e))
        }
    }

    /** 发送邮箱验证码 */
    suspend fun sendEmailCode(email: String, type: String = "0"): SendCodeResult {
        return try {
            val response = AuthApi.sendEmailCode(email, type)
            if (response.success) {
                SendCodeResult.Success(response.verifyCode)
            } else {
                SendCodeResult.Error("验证码发送失败")
            }
        } catch (e: Exception) {
            SendCodeResult.Error(friendlyLoginError(e))
        }
    }

    /** 短信验证码登录 */
    suspend fun loginBySmsCode(phone: String, code: String): LoginResult {
        return try {
            val resp = AuthApi.loginCode(phone, code, DeviceInfo.getDeviceId())
            if (resp.needDeviceAuth) {
                return LoginResult.NeedDeviceAuth(resp.deviceAuthTicket, phone, AccountManager.LoginType.SMS_CODE)
            }
            handleLoginResponse(resp, phone, AccountManager.LoginType.SMS_CODE)
        } catch (e: Exception) {
            LoginResult.Error(friendlyLoginError(e))
        }
    }
}
