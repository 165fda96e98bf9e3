/*
 * Shows a full-screen splash with layered glow circles behind the brand content, then calls
 * onFinished once. The wait depends on whether a cache exists and on how long startup has already
 * taken. With no cache, it also waits up to 1500 ms more for the config to become ready.
 */
package com.telravo.app.features.splash

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.telravo.app.core.theme.AppTheme
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val RES_PREFIX_SPLASH = "composeResources/paopao.composeapp.generated.resources/drawable"

@OptIn(InternalResourceApi::class)
val AppLogoSplash: DrawableResource = DrawableResource(
    "drawable:ic_app_logo",
    setOf(ResourceItem(emptySet(), "$RES_PREFIX_SPLASH/ic_app_logo.png", -1L, -1L))
)

@Composable
fun SplashScreen(
    configReady: Boolean = true,
    hasCache: Boolean = true,
    startElapsedMs: Long = 0L,
    onFinished: () -> Unit
) {
    // Latest value, so the wait loop below sees the config becoming ready
    val currentConfigReady by rememberUpdatedState(configReady)

    // Keyed on Unit, so the timing runs once and later hasCache or startElapsedMs changes are not
    // re-read.
    LaunchedEffect(Unit) {
        val target = if (hasCache) 1100L else 1600L
        // For example, with a cache and 300 ms elapsed, the wait is 1100 - 300 = 800 ms. With 900
        // ms elapsed, 200 rises to the 500 ms floor. With no cache and 200 ms elapsed, 1400 is cut
        // to 1100.
        val waitDuration = if (startElapsedMs > 0) {
            // 减去引擎已消耗的时间，让总感知时长对齐目标值
            (target - startElapsedMs).coerceIn(500L, 1100L)
        } else {
            if (hasCache) 900L else 1600L
        }
        delay(waitDuration)

        // 无缓存且配置未就绪：额外等最多 1500ms，网络稍慢也不跳过配置
        if (!hasCache && !currentConfigReady) {
            var waited = 0L
            // Polls every 100 ms and stops on readiness or after 15 ticks. onFinished fires either
            // way.
            while (!currentConfigReady && waited < 1500L) {
                delay(100L)
                waited += 100L
            }
        }
        onFinished()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(AppTheme.Colors.backgroundWhite),
        contentAlignment = Alignment.Center
    ) {
        // Background glows
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // Each brush gets the canvas size, and radius max(w, h) from the centre covers the
            // whole canvas.
            AppTheme.Splash.backgroundBrushes.forEach { brush ->
                drawCircle(
                    brush = brush(w, h),
                    radius = maxOf(w, h),
                    center = Offset(w / 2, h / 2)
                )
            }
        }

        SplashBrandContent(modifier = Modifier)
    }
}
