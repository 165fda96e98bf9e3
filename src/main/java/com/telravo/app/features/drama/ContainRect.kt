package com.telravo.app.features.drama

/** 容器内的矩形：宽、高与下沿。 */
internal class ContainRect(val w: Float, val h: Float, val bottom: Float)
