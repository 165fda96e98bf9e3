package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 聊天 + 面板里的扩展入口 */
@Serializable
data class ChatExtension(
    val name: String = "",
    val icon: String = "",
    val link: String = "",
)
