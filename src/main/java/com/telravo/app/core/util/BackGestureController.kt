/*
 * Keeps a stack of back interceptors keyed by id, and each back event pops the newest one and runs
 * its callback, so every registration handles at most one event. When the stack is empty,
 * handleBack falls back to a one-shot absorb window and then to a debounce window measured from
 * the last pop.
 */
package com.telravo.app.core.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf

/**
 * 全局返回拦截控制器
 *
 * 以栈的形式统一管理返回拦截器：最后注册的拦截器位于栈顶，返回事件到来时弹出栈顶并触发其回调。
 *
 * ## 防冲突
 *
 * - [lastConsumeTime]：事件去重，消费后短时间内的重复返回事件被吞掉
 * - [absorbNextBackTime]：吸收调用 [absorbNextBack] 后一段时间内的一次返回事件
 */
object BackGestureController {
    /** 拦截器条目：ID 与返回回调 */
    data class Interceptor(val id: String, val onBack: () -> Unit)

    /** 拦截器栈（index 0 为栈顶，后注册者优先） */
    private val _stack = mutableListOf<Interceptor>()
    /**
     * Returns a copy, so iterating it is unaffected by later register or pop calls.
     */
    val stack: List<Interceptor> get() = _stack.toList()

    // ---- 防冲突 ----
    /** 事件去重：上次消费事件的时间戳 */
    private var lastConsumeTime: Long = 0L

    /** 调用 absorbNextBack 时的时间戳（0 = 不吸收） */
    private var absorbNextBackTime: Long = 0L

    /** 事件去重窗口：上次消费后该时间内的返回事件直接吞掉 */
    private const val BACK_DEBOUNCE_MS = 400L
    /** absorbNextBack 窗口：handleBack 无拦截器时，该时间内的一次返回事件被静默消费 */
    private const val ABSORB_NEXT_BACK_WINDOW_MS = 1500L

    // ---- 注册 / 注销 ----

    /**
     * 注册拦截器，插入栈顶（index 0）。
     *
     * 重复 ID 会先移除旧条目，以最后一次注册为准。
     */
    fun register(id: String, onBack: () -> Unit) {
        // Removing first keeps ids unique, so re-registering an id moves it to the top with the
        // new callback.
        _stack.removeAll { it.id == id }
        _stack.add(0, Interceptor(id, onBack))
    }

    /**
     * 注销拦截器，只移除对应 ID 的条目，不改变其余条目顺序。
     */
    fun unregister(id: String) {
        _stack.removeAll { it.id == id }
    }

    /** 吸收接下来 [ABSORB_NEXT_BACK_WINDOW_MS] 内的一次返回事件 */
    fun absorbNextBack() {
        absorbNextBackTime = currentTimeMillis()
    }

    // ---- 返回分发 ----

    /**
     * 处理返回事件。
     *
     * 有拦截器时弹出栈顶并触发其回调；否则按吸收窗口与去重窗口决定是否消费。
     *
     * @return `true` = 事件已被消费
     */
    fun handleBack(): Boolean {
        if (_stack.isNotEmpty()) {
            // The interceptor is popped before onBack runs, so the callback can register itself
            // again.
            val interceptor = _stack.removeAt(0)
            // This timestamp drives the debounce: a pop at t=1000 makes an empty-stack back at
            // t=1300 return true, and one at t=1500 return false.
            lastConsumeTime = currentTimeMillis()
            interceptor.onBack()
            return true
        }

        // absorbNextBack：窗口内吸收一次返回事件
        if (absorbNextBackTime != 0L) {
            val delta = currentTimeMillis() - absorbNextBackTime
            // With absorbNextBack called at 5000, a back at 6200 (delta 1200) is consumed and the
            // window is cleared.
            if (delta <= ABSORB_NEXT_BACK_WINDOW_MS) {
                absorbNextBackTime = 0L  // 单次消费
                return true
            }
            // An expired window is cleared and the event falls through to the debounce check.
            absorbNextBackTime = 0L
        }

        // 事件去重：距上次消费不超过 BACK_DEBOUNCE_MS 的返回事件直接吞掉
        return currentTimeMillis() - lastConsumeTime <= BACK_DEBOUNCE_MS
    }

    /**
     * 处理取消类返回事件。
     *
     * 仅在有拦截器时弹出栈顶并触发其回调；无拦截器时不消费。
     *
     * @return `true` = 事件已被消费
     */
    fun handleBackCancelled(): Boolean {
        if (_stack.isNotEmpty()) {
            val interceptor = _stack.removeAt(0)
            lastConsumeTime = currentTimeMillis()
            interceptor.onBack()
            return true
        }
        // The absorb and debounce windows are not consulted here.
        return false
    }

    /** 是否有活跃拦截器（供 BackHandler 判断） */
    fun hasActiveInterceptors(): Boolean = _stack.isNotEmpty()
}

/**
 * 顶层屏标记：当前前台 entry 为 true，已被覆盖的底层 entry 为 false ⇒ [BackInterceptor] 在底层静默，
 * 由顶屏接管返回键。
 */
val LocalIsTopScreen = compositionLocalOf { true }

/** [LocalIsTopScreen] 的另一个名字 */
@get:JvmName("localIsTopScreen")
val localIsTopScreen get() = LocalIsTopScreen

/**
 * 在组合期向 [BackGestureController] 注册一层返回处理，离开组合时按 [id] 取消自己。
 * - 仅当 [enabled] 且 [LocalIsTopScreen] 为 true 时才真正登记；被覆盖的底层静默。
 * - effect 只以是否登记为 key，[id]/[onBack] 变化不会重新登记。
 *
 * @param enabled 是否拦截返回。
 * @param id 本层的稳定标识。
 * @param onBack 返回时触发的回调。
 */
@Composable
fun BackInterceptor(
    enabled: Boolean,
    id: String,
    onBack: () -> Unit
) {
    // Disabled collapses the key to false, so the registration is disposed when enabled turns off
    // or the screen is covered.
    val isTopScreen = if (enabled) LocalIsTopScreen.current else false
    DisposableEffect(isTopScreen) {
        if (isTopScreen) BackGestureController.register(id, onBack)
        // Unregisters only what this pass registered; a silent layer never calls unregister.
        onDispose { if (isTopScreen) BackGestureController.unregister(id) }
    }
}
