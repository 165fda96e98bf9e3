package com.telravo.app.core.util

/** 诊断日志（性能 / 预热排查），与 [AppLogger.d] 同样只在 debug 下输出。 */
fun diagLog(tag: String, msg: String) = AppLogger.d(tag, msg)
