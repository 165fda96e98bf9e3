@file:JvmName("MiniProgramShortcutKt")

package com.telravo.app.features.miniprogram

// 已接入的小程序 id。
const val MALL_ENTRY_ID = "mall"
