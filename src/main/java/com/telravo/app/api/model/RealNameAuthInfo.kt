package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 实名认证信息：认证状态 [auth]、状态文案 [authLabel]、原因 [authReason]。
 */
@Serializable
data class RealNameAuthInfo(
    val auth: String = "",
    val authLabel: String = "",
    val authReason: String = "",
    val name: String = "",
    // 身份证号
    val idCard: String = ""
)
