package com.telravo.app.core.thirdparty

/**
 * 微信授权登录配置
 *
 * @param appId 微信开放平台分配的 AppID
 * @param universalLink iOS Universal Link（Android 不使用）
 */
data class WeChatLoginConfig(
    val appId: String,
    val universalLink: String,
)
