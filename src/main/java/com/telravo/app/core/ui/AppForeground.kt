package com.telravo.app.core.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/** 应用当前是否在前台（进程级生命周期至少 STARTED）。 */
fun isAppInForegroundNow(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
