/*
 * The two reflective Field handles are looked up once, when the object first initializes, and
 * every call to handle shares them. handle decides from the registry's current state whether to
 * drop the event, rewrite the state and then dispatch, or dispatch directly.
 */
package com.telravo.app.features.drama

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import java.lang.reflect.Field
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 给 LifecycleRegistry 包一层防御式的 handleLifecycleEvent。
 *
 * 处理策略：
 * 1. state == DESTROYED + event == ON_DESTROY → 静默吞掉（重复通知）。
 * 2. 其他 DESTROYED 状态下的事件 → 通过反射把内部 state 重置到 INITIALIZED，再继续派发。
 * 3. 派发时的 IllegalStateException 捕获后记日志，不继续抛。
 */
object DramaLifecycleCompat {

    private const val TAG = "ShortDramaLifecycle"

    /**
     * Null when LifecycleRegistry declares no field named state; resetToInitialized then skips
     * that write.
     */
    private val stateField: Field? = runCatching {
        LifecycleRegistry::class.java.getDeclaredField("state").apply { isAccessible = true }
    }.getOrNull()

    /**
     * Resolved the same way; the reset writes to this field only if it holds a MutableStateFlow.
     */
    private val currentStateFlowField: Field? = runCatching {
        LifecycleRegistry::class.java.getDeclaredField("_currentStateFlow").apply { isAccessible = true }
    }.getOrNull()

    /**
     * @param registry 通常是 [LifecycleRegistry]；其他类型直接忽略。
     * @param event 要派发的 [Lifecycle.Event]；其他类型直接忽略。
     */
    @JvmStatic
    fun handle(registry: Any?, event: Any?) {
        if (registry !is LifecycleRegistry || event !is Lifecycle.Event) return
        try {
            // ON_DESTROY 重复通知：直接忽略
            if (registry.currentState == Lifecycle.State.DESTROYED) {
                if (event == Lifecycle.Event.ON_DESTROY) return
                // 其他事件在 DESTROYED 状态下要重置再派发，避免触发异常
                resetToInitialized(registry)
            }
            registry.handleLifecycleEvent(event)
        } catch (e: IllegalStateException) {
            Log.w(TAG, "忽略生命周期事件 $event: ${e.message}")
        }
    }

    private fun resetToInitialized(registry: LifecycleRegistry) {
        // 用反射把 state / _currentStateFlow 同时覆写回 INITIALIZED；字段缺失时跳过，失败只记日志。
        val ok = runCatching {
            // The cast to MutableStateFlow<Any> lets value accept a Lifecycle.State, and as? skips
            // the write when the field holds another type.
            stateField?.set(registry, Lifecycle.State.INITIALIZED)
            (currentStateFlowField?.get(registry) as? MutableStateFlow<*>)
                ?.let { @Suppress("UNCHECKED_CAST") (it as MutableStateFlow<Any>).value = Lifecycle.State.INITIALIZED }
            true
        }.getOrDefault(false)
        // ok is false only when a reflective get or set threw; missing fields still count as
        // success.
        if (!ok) {
            Log.w(TAG, "LifecycleRegistry 重置失败（字段名变了？），后续事件可能继续报错")
        }
    }
}
