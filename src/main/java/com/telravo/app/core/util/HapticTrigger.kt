package com.telravo.app.core.util

import androidx.compose.runtime.compositionLocalOf

/** 触觉反馈触发器，默认空实现，由上层提供真实实现 */
val LocalHapticTrigger = compositionLocalOf<() -> Unit> { {} }
