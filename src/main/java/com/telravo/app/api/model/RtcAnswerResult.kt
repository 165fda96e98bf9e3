package com.telravo.app.api.model

/**
 * 接听结果封装
 */
data class RtcAnswerResult(
    val response: RtcAnswerCallResponse? = null,
    /** 已在别处接听 */
    val isAnsweredElsewhere: Boolean = false,
    /** 房间已不存在 */
    val isRoomGone: Boolean = false,
    val errorMsg: String = "",
)
