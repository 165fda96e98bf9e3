/*
 * Wraps a LifecycleRegistry so callers can move an owner through CREATED, STARTED and DESTROYED by
 * hand, starting in CREATED.
 */
package com.telravo.app.features.qrscan

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/** 可手动启动、停止和销毁的 LifecycleOwner */
internal class DisposableLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    init {
        registry.currentState = Lifecycle.State.CREATED
    }

    fun start() {
        registry.currentState = Lifecycle.State.STARTED
    }

    /**
     * Stopping returns to CREATED rather than DESTROYED, so start() can be called again.
     */
    fun stop() {
        registry.currentState = Lifecycle.State.CREATED
    }

    fun destroy() {
        registry.currentState = Lifecycle.State.DESTROYED
    }

    override val lifecycle: Lifecycle
        get() = registry
}
