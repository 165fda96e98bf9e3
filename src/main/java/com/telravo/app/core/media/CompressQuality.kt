package com.telravo.app.core.media

/** 图片压缩档位 */
enum class CompressQuality { HIGH, MEDIUM, LOW, ORIGINAL }
