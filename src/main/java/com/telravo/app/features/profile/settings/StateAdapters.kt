/*
 * Adapts callback-held page state to MutableState and MutableIntState, so helpers that assign
 * .value end up calling the page's callback. Each write stores the new value locally first and
 * then passes it to onSet. Reads return that stored copy and never ask the owner.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// 页面以回调持有状态，而辅助函数按 MutableState 写值：以下适配器把写入转给回调。

/** 写 value 时同时回调 [onSet] */
internal class CallbackState<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) {
            // The field is set before onSet runs, so a callback that reads value back sees the new
            // one.
            field = v
            onSet(v)
        }
    override fun component1(): T = value
    /**
     * The destructured setter assigns through value, so it also triggers onSet.
     */
    override fun component2(): (T) -> Unit = { value = it }
}

/** 写 intValue 时同时回调 [onSet] */
internal class CallbackIntState(initial: Int, private val onSet: (Int) -> Unit) : MutableIntState {
    override var intValue: Int = initial
        set(v) {
            field = v
            onSet(v)
        }
    /**
     * The boxed value delegates to intValue, so writes through either property notify exactly
     * once.
     */
    override var value: Int
        get() = intValue
        set(v) { intValue = v }
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}
