@file:JvmName("MiniProgramSessionKt")

package com.telravo.app.features.miniprogram

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/// 当前小程序会话作为 CompositionLocal 注入组合树，默认 null。
val LocalMiniProgramChrome: ProvidableCompositionLocal<MiniProgramEntry?> = compositionLocalOf<MiniProgramEntry?> { null }
