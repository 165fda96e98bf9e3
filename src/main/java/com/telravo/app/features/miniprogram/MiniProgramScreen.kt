/*
 * Hosts a swappable child screen inside a mini program container, links the shared
 * MiniProgramSession to this container's entry, records recent use and shows a splash over the
 * child that fades out shortly after entry. The child lives in one MutableState: replaceInner
 * swaps it and frees the replaced child's ScreenModels right away, while the current child's
 * models are freed only once the container itself leaves the navigator stack. The entry and the
 * child state are both rebuilt lazily, from entryId and destination, whenever their cached fields
 * are null. A nested IME guard lets taps outside inputs close the keyboard.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.ScreenModelStore
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.navigation.InnerReplaceable
import com.telravo.app.core.ui.ImeTapGuard
import com.telravo.app.core.ui.dismissImeOnTapOutside
import com.telravo.app.core.ui.localImeTapGuard
import com.telravo.app.core.ui.rememberKeyboardDismisser
import kotlinx.coroutines.delay

/**
 * 小程序容器：渲染子页面、进入 [MiniProgramSession] 并记录最近使用，
 * 进入时在子页之上叠加启动页，随后淡出。
 */
class MiniProgramScreen(
    entry: MiniProgramEntry,
    private val destination: Screen,
) : Screen, InnerReplaceable {

    /**
     * uniqueScreenKey gives each instance its own key, which the DisposableEffect below uses to
     * find this container in navigator.items.
     */
    override val key: String = uniqueScreenKey

    private val entryId: String = entry.id

    // 不参与序列化；恢复后按 id 从注册表重新查找
    @Transient
    private var entryCache: MiniProgramEntry? = entry

    /**
     * If no registered entry has this id, the result is null: the session is not entered and the
     * splash is never shown.
     */
    private val entry: MiniProgramEntry?
        get() = entryCache ?: miniProgramEntries.firstOrNull { it.id == entryId }?.also { entryCache = it }

    /**
     * When this is null, the current getter starts a new state at destination.
     */
    @Transient
    private var currentState: MutableState<Screen>? = null

    /**
     * 子页可原地切换（见 [replaceInner]）。
     */
    internal val current: MutableState<Screen>
        get() = currentState ?: mutableStateOf(destination).also { currentState = it }

    override fun replaceInner(screen: Screen): Boolean {
        // Same instance: return early, since disposing here would free the models of the screen
        // still shown.
        if (current.value === screen) return true
        // 被替换掉的子页需手动释放其 ScreenModel
        ScreenModelStore.onDispose(current.value)
        // Writing the state recomposes Content, which then renders the new child. Every path
        // returns true.
        current.value = screen
        return true
    }

    @Composable
    override fun Content() {
        // 确保会话指向当前入口，并记录最近使用
        LaunchedEffect(entryId) {
            // Enter only on an id mismatch, so a relaunch with the same id keeps the active
            // session; touch still runs on every launch.
            if (MiniProgramSession.active.value?.id != entryId) {
                entry?.let { MiniProgramSession.enter(it) }
            }
            MiniProgramRecent.touch(entryId)
        }
        val navigator = LocalNavigator.currentOrThrow
        DisposableEffect(key) {
            // Only the current child, once this container is off the stack; replaced ones were
            // disposed in replaceInner.
            onDispose {
                // While this container's key is still on the stack, the child keeps its
                // ScreenModels.
                if (navigator.items.none { it.key == key }) ScreenModelStore.onDispose(current.value)
            }
        }

        // 启动页：started 触发入场，400ms 后 splashGone 使其淡出
        var started by remember { mutableStateOf(false) }
        var splashGone by remember { mutableStateOf(false) }
        val splashEntry = entry
        // started becomes true on the first launch, and after 400 ms splashGone starts a 200 ms
        // fade, so the splash shows for about 600 ms.
        LaunchedEffect(entryId) {
            started = true
            delay(400L)
            splashGone = true
        }

        // 为子页提供嵌套的 IME 守卫，点击外部时收起键盘
        val parentGuard = localImeTapGuard.current
        // Rebuilt only when the parent guard changes, so nested guards chain to the outer one.
        val guard = remember(parentGuard) { ImeTapGuard(parentGuard) }
        val keyboard = rememberKeyboardDismisser()
        CompositionLocalProvider(localImeTapGuard provides guard) {
            // imePadding pads for the keyboard and consumeWindowInsets stops children from padding
            // for it again.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .dismissImeOnTapOutside(guard = guard, dismisser = keyboard)
                    .imePadding()
                    .consumeWindowInsets(WindowInsets.ime),
                contentAlignment = Alignment.TopStart,
            ) {
                current.value.Content()
                // 启动页叠于子页之上，结束后淡出
                AnimatedVisibility(
                    visible = !splashGone && splashEntry != null,
                    exit = fadeOut(animationSpec = tween(200)),
                ) {
                    if (splashEntry != null) {
                        // Checked again because the visible condition does not smart-cast
                        // splashEntry inside this lambda.
                        MiniProgramSplash(splashEntry, if (started) 1f else 0f)
                    }
                }
            }
        }
    }
}
