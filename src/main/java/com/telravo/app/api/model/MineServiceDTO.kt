package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** “更多服务”里的一个入口；link 为入口标识（如 chat_bubble） */
@Serializable
data class MineServiceDTO(
    val link: String = "",
)
