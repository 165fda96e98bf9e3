/*
 * Writes a diagnostic log line from list geometry that arrives as one flat list of Ints, timed
 * from diagT0.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.util.diagLog

import kotlinx.coroutines.flow.FlowCollector

class ChatListPerfCollector(private val diagT0: Long) : FlowCollector<List<Int>> {
    override suspend fun emit(list: List<Int>) {
        // Milliseconds elapsed since diagT0; for example, diagT0=1000 and a current time of 3500
        // give dt=2500, which is logged.
        val dt = currentTimeMillis() - diagT0
        // Geometry is logged only during the first 4 s after diagT0
        if (dt < 4000) {
            // Destructuring reads indices 0 to 4 and the next lines read 5 and 6, so the list
            // needs at least seven entries or it throws IndexOutOfBoundsException.
            val (total, firstIdx, firstOff, lastIdx, lastOff) = list
            val vpEnd = list[5]
            val vpHeight = list[6]
            diagLog("ChatPerf", "[list] geo total=$total first=$firstIdx@$firstOff last=$lastIdx@$lastOff vpEnd=$vpEnd vpH=$vpHeight dt=${dt}ms")
        }
    }
}
