package com.telravo.app.core.media

/** 检查设备是否支持 HEVC 编码 */
internal suspend fun hevcSupported(): Boolean = MediaCompressor.isHevcEncoderAvailable()
