package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 靓号商城分类标签；parent_id 为空或 "0" 时是一级分类 */
@Serializable
data class NumberMallTag(
    val id: String = "",
    val name: String = "",
    @SerialName("parent_id") val parentId: String = "",
)
