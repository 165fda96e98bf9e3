package com.telravo.app.features.aivoice

/**
 * 正常结束通话：用户主动挂断 / 角色离开。
 * 其余 reason 都视为异常断开。
 */
fun isNormalCallEnd(reason: String): Boolean =
    reason == "user_hangup" || reason == "agent_left"
