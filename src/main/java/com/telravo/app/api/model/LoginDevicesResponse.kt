package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 登录设备列表响应。
 */
@Serializable
data class LoginDevicesResponse(
    val list: List<LoginDeviceItem> = emptyList(),
    val total: Int = 0,
)
