package com.telravo.app.features.profile.mine

/**
 * 一项"更多服务"。
 */
data class MoreServiceItem(
    val key: String,
    val label: String,
    val iconUrl: String? = null,
    val tint: String? = null,
    val enabled: Boolean = true,
    val type: String = "native",
    val link: String = "",
)
