package com.telravo.app.api.model

/**
 * 本地保存的机器人账号；top / disturb 为 "Y" / "N"。
 */
data class ChatRobot(
    val robotId: String,
    val nickname: String,
    val portrait: String,
    val menu: String,
    val top: String = "N",
    val disturb: String = "N"
)
