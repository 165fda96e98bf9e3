/*
 * Sealed, so a when over its three outcomes needs no else; only Blocked and Failed carry text.
 */
package com.telravo.app.api

/** 注销实名的结果：成功 / 有未完成事项被拦截 / 失败，后两者带提示文案 */
sealed class RealNameRevokeOutcome {
    data object Success : RealNameRevokeOutcome()
    data class Blocked(val message: String) : RealNameRevokeOutcome()
    data class Failed(val message: String) : RealNameRevokeOutcome()
}
