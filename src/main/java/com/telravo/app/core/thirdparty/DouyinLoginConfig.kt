package com.telravo.app.core.thirdparty

/**
 * 抖音授权登录配置
 *
 * @param clientKey 抖音开放平台分配的 Client Key，用于授权登录
 */
data class DouyinLoginConfig(
    val clientKey: String,
)
