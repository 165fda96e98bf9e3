package com.telravo.app.features.qrscan

/** 错误发生在哪个阶段 */
internal enum class ErrorStage {
    /** 通知对方时失败 */
    NOTIFY,
    /** 审批授权时失败 */
    CONFIRM,
}
