package com.telravo.app.core.util

// Android 实现（使用原生 API）
internal fun currentTimeMillis(): Long = System.currentTimeMillis()
