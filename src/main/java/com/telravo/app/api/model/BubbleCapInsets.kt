package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 气泡九宫格拉伸的四边留白（像素） */
@Serializable
data class BubbleCapInsets(
    val left: Int = 0,
    val right: Int = 0,
    val top: Int = 0,
    val bottom: Int = 0,
)
