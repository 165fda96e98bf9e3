package com.telravo.app.core.service

import com.telravo.app.api.model.AppealApprovedInfo
import com.telravo.app.core.storage.AccountManager

class AuthService {

    /**
     * Sealed, so an exhaustive when over a result must cover every subtype; adding a subtype
     * breaks such callers until they handle it.
     */
    sealed class LoginResult {
        /** 通用错误（可能需要重新登录） */
        data class Error(val message: String, val needRelogin: Boolean = false) : LoginResult()

        /** 登录成功 */
        data class Success(
            val appealApproved: AppealApprovedInfo? = null,
            val profileCompleted: Boolean = true,
            val setupRequired: Boolean = false
        ) : LoginResult()

        /** 账号被封禁 */
        data object Banned : LoginResult()

        /** 需要二次确认绑定手机号 */
        data class NeedConfirmBind(val phone: String) : LoginResult()

        /** 尚未绑定手机号，需要先绑定 */
        data class NeedBindPhone(
            val tempToken: String,
            val accountId: String,
            val loginType: AccountManager.LoginType,
            val setupRequired: Boolean = false
        ) : LoginResult()

        /** 设备未验证，需要进行设备验证 */
        data class NeedDeviceAuth(
            val deviceAuthTicket: String,
            val phone: String,
            val loginType: AccountManager.LoginType
        ) : LoginResult()
    }

    /** 注册结果 */
    sealed class RegisterResult {
        data object Success : RegisterResult()
        data class Error(val message: String) : RegisterResult()
    }

    /** 验证码发送结果 */
    sealed class SendCodeResult {
        /**
         * verifyCode has a default, so Success can be built without passing any code.
         */
        data class Success(
            val verifyCode: String = ""
        ) : SendCodeResult()

        data class Error(val message: String) : SendCodeResult()
    }

    /** 服务端用户 ID 探测结果 */
    private enum class ServerUserIdProbe {
        Available,
        /**
         * An invalid session and a missing network are separate outcomes, so the two failures can
         * be told apart.
         */
        AuthInvalid,
        NetworkUnavailable
    }
}
