package com.telravo.app.features.qrscan

/** 扫码确认流程状态 */
internal sealed class ConfirmState {
    /** 正在通知对方 */
    data object Notifying : ConfirmState()
    /** 正在确认授权 */
    data object Confirming : ConfirmState()
    /** 授权成功 */
    data class Success(val message: String) : ConfirmState()
    /** 已扫码但尚未启动授权确认 */
    data class Scanned(
        val nickname: String = "",
        val portrait: String = "",
    ) : ConfirmState()
    /** 失败 */
    data class Error(val message: String, val stage: ErrorStage) : ConfirmState()
}
