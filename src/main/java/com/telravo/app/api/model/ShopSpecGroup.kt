package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 规格组：如「颜色：[黑色, 白色]」。
 */
@Serializable
data class ShopSpecGroup(
    val name: String = "",
    val values: List<String> = emptyList(),
)
