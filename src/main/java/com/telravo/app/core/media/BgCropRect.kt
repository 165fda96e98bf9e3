package com.telravo.app.core.media

/** 裁切矩形（左上角坐标 + 宽高） */
data class BgCropRect(val left: Int, val top: Int, val width: Int, val height: Int)
