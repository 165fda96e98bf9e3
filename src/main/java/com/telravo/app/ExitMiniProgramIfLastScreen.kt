/*
 * Exits the mini-program session when the screen stack holds one screen or none.
 */
package com.telravo.app

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.features.miniprogram.MiniProgramSession

/**
 * 屏幕栈只剩最后一个时，退出小程序。
 */
suspend fun exitMiniProgramIfLastScreen(screens: List<Screen>) {
    if (screens.size <= 1) MiniProgramSession.exit()
}
