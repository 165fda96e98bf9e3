package com.telravo.app.api.model

/**
 * 本机登录过的手机号及其 token。
 */
data class ChatPhone(
    val phone: String,
    val token: String
)
