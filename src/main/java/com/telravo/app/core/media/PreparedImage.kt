package com.telravo.app.core.media

/** 预处理后的图片：上传字节、处理前后大小及是否自动压缩。 */
class PreparedImage(
    val bytes: ByteArray,
    val originalSize: Long,
    val finalSize: Long,
    val autoCompressed: Boolean,
)
