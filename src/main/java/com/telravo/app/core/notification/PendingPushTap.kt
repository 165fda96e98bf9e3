package com.telravo.app.core.notification

import com.telravo.app.core.push.PushMessage

/**
 * 推送点击的待处理 payload 暂存。
 *
 * 跳转尚不可用时先 [save] 暂存，待就绪后再 [consume] 取出并执行路由；
 * [consume] 读出后即置空，同一条消息只会被取出一次。
 */
object PendingPushTap {
    @Volatile
    private var pending: PushMessage? = null

    /** 暂存一条推送消息，等待 Navigator 就绪后消费。 */
    fun save(message: PushMessage) {
        // Only the latest message is kept. An unconsumed earlier one is overwritten.
        pending = message
    }

    /** 取出暂存的推送消息并清空；无待处理消息时返回 null。 */
    fun consume(): PushMessage? {
        val msg = pending
        pending = null
        return msg
    }
}
