package com.telravo.app.features.notification

/**
 * 轮询响应。
 * @param code 状态码
 * @param msg  提示消息
 * @param data 轮询数据，可选
 */
data class PollResponse(
    val code: Int = 200,
    val msg: String = "",
    val data: PollData? = null,
)
