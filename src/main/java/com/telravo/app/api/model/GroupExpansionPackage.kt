package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 群扩容套餐：扩到 max_members 人，价格 price 元 */
@Serializable
data class GroupExpansionPackage(
    val id: Long = 0,
    val name: String = "",
    @SerialName("max_members") val maxMembers: Int = 0,
    val price: Double = 0.0,
)
