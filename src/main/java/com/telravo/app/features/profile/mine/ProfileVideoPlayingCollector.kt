/*
 * Turns a float stream into a playing flag held by a produceState scope.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

private class ProfileVideoPlayingCollector(
    private val scope: ProduceStateScope<Boolean>,
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // ≤ 0.85 → 播放；≥ 1.0 → 停止；中间值维持当前状态。
        scope.value = when {
            // For example, 0.9 after 0.8 stays true and 0.9 after 1.0 stays false, so values
            // between the thresholds don't flip the state.
            value <= 0.85f -> true
            value >= 1.0f -> false
            else -> scope.value
        }
    }
}
