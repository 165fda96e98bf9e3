/*
 * Wraps a downstream collector so that only AppEvent.RtcCallHungUp values reach it, while every
 * other value, null included, is dropped silently.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令过滤：只收集 RtcCallHungUp 事件 */
internal class RtcCallHungUpFilterCollector(private val downstream: FlowCollector<Any?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is AppEvent.RtcCallHungUp) downstream.emit(value)
    }
}
