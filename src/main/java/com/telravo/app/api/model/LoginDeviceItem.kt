/*
 * Describes one device entry from a login-device list, decoded with kotlinx.serialization, where
 * @SerialName maps each snake_case JSON key to a camelCase property.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response missing any key still decodes, giving empty text,
 * zero milliseconds or a device that is not current.
 */
@Serializable
data class LoginDeviceItem(
    @SerialName("device_model")
    val deviceModel: String = "",
    @SerialName("os_version")
    val osVersion: String = "",
    @SerialName("app_version")
    val appVersion: String = "",
    val platform: String = "",
    @SerialName("platform_text")
    val platformText: String = "",
    @SerialName("login_type")
    val loginType: String = "",
    @SerialName("login_type_text")
    val loginTypeText: String = "",
    @SerialName("ip_region")
    val ipRegion: String = "",
    @SerialName("last_login_at")
    val lastLoginAt: String = "",
    @SerialName("last_login_at_ms")
    val lastLoginAtMs: Long = 0,
    @SerialName("is_current")
    val isCurrent: Boolean = false,
)
