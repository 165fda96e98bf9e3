package com.telravo.app.core.payment

/**
 * 支付拉起的终态结果 —— 调用方的 loading 在收到它时熄灭。
 *
 * 密封约束：when 穷举这两种终态，新增分支编译期就报错。
 */
sealed class PayOutcome {
    /** 拿到明确支付成功结果 */
    data object Success : PayOutcome()

    /** 明确失败或超时 —— [reason] 用户可读，超时也走这一支，不新增终态 */
    data class Failed(val reason: String) : PayOutcome()
}
