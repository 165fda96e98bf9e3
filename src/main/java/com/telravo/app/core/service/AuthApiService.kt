package com.telravo.app.core.service

/**
 * 登录 / 注册接口的公共响应与错误类型（供 [AuthService] 的 IM 接入主流程使用）。
 */
object AuthApiService {

    /** 登录 / 注册成功后的公共响应 */
    data class AuthCommonResponse(
        val serverUserId: String,
        val token: String,
        val imToken: String = "",
        val expire: Long = 0L,
        val inviteCode: String? = null,
        val verifyCode: String = "",
        val pwdExpired: Boolean = false,
    )

    /** 鉴权流程失败；[code] 为 -1 表示本地流程（如 IM 登录）失败 */
    class AuthException(message: String, val code: Int) : Exception(message)
}
