package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 靓号商城分类标签 */
@Serializable
data class NumberMallTag(
    val id: String = "",
    val name: String = "",
)
