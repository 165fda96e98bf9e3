package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 发送验证码的响应 data。
 */
@Serializable
data class AuthSendCodeResult(
    val code: String = "",
    val verifyCode: String = ""
)
