package com.telravo.app.features.chat.editor

import androidx.compose.ui.graphics.ImageBitmap
import com.telravo.app.core.media.EditorImageCodec

/** 裁剪确认后把裁剪结果编码成 JPEG 字节（质量 90）。*/
internal fun encodeCropBytes(src: ImageBitmap): ByteArray? = EditorImageCodec.encodeJpeg(src, 90)
