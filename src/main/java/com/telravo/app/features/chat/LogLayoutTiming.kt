/*
 * Writes a ChatPerf diagnostic line with the top bar height and the milliseconds since diagT0,
 * which must come from the same currentTimeMillis clock.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.telravo.app.core.util.diagLog
import com.telravo.app.core.util.currentTimeMillis

internal fun logLayoutTiming(
    diagT0: Long,
    topBarHeight: MutableState<Dp>,
) {
    diagLog("ChatPerf", "[layout] topBar=${topBarHeight.value} dt=${currentTimeMillis() - diagT0}ms")
}
