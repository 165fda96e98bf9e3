/*
 * Picks a device vibrator once and provides a callback that vibrates for 50 ms to everything
 * inside content through LocalHapticTrigger. The callback is remembered with the vibrator as its
 * key, so it is rebuilt only when the lookup result changes.
 */
package com.telravo.app.core.util

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.telravo.app.core.config.AppConfig

@Composable
fun ProvideHaptic(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // The lookup runs once and is kept across recompositions. Context is not a key, so a new
    // LocalContext does not redo it.
    val vibrator = remember {
        var v: Vibrator? = null
        // 🔴 先尝试获取默认 Vibrator（支持 Android 12+）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            v = vm?.defaultVibrator  // 获取默认 Vibrator
        }
        
        // 🔴 如果默认 Vibrator 不可用，退化到旧版接口
        if (v == null || !v.hasVibrator()) {
            // This is reached below API 31, when no manager is returned, or when the default
            // vibrator reports none. The result may still be null, and then every call below does
            // nothing.
            v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        
        if (AppConfig.App.debug) {
            println("🟢 [Haptic] Vibrator ready: hasVibrator=${v?.hasVibrator()}, hasAmplitudeControl=${v?.hasAmplitudeControl()}")
        }
        v
    }

    // 封装触发逻辑
    val onHaptic = remember(vibrator) {
        {
            if (AppConfig.App.debug) {
                println("🔵 [Haptic] 🔥 触发震动 50ms")
            }
            // 1. 传统震动（兼容老 Android）
            @Suppress("DEPRECATION")
            vibrator?.vibrate(50L)

            // 2. 高级震动效果（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Amplitude 255 is the highest value createOneShot accepts.
                vibrator?.vibrate(
                    VibrationEffect.createOneShot(
                        50L,
                        255
                    )
                )
            }
        }
    }

    CompositionLocalProvider(LocalHapticTrigger provides onHaptic) {
        content()
    }
}
