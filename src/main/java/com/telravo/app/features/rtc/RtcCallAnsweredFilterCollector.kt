/*
 * Wraps a downstream collector so that only AppEvent.RtcCallAnswered values reach it, while every
 * other value, null included, is dropped silently.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** 群聊信令过滤：只收集 RtcCallAnswered 事件 */
internal class RtcCallAnsweredFilterCollector(private val downstream: FlowCollector<Any?>) :
    FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is AppEvent.RtcCallAnswered) downstream.emit(value)
    }
}
