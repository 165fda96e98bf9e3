/*
 * Suspends on the short drama bridge's state flow until its first settled value, skipping
 * intermediate states; later changes are not observed.
 */
package com.telravo.app.features.search

import com.telravo.app.features.drama.ShortDramaBridge
import com.telravo.app.features.drama.ShortDramaState
import kotlinx.coroutines.flow.first

/**
 * 短剧域状态机第一次落到非中间态的值。
 * Ready / Failed / Unsupported 任一命中即返回。
 */
internal suspend fun awaitReadyDramaState(): ShortDramaState =
    ShortDramaBridge.state.first {
        it == ShortDramaState.Ready ||
            it == ShortDramaState.Failed ||
            it == ShortDramaState.Unsupported
    }
