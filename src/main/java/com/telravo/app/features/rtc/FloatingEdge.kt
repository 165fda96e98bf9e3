package com.telravo.app.features.rtc

/** 悬浮窗所在的屏幕边缘 */
enum class FloatingEdge { NONE, LEFT, RIGHT }
