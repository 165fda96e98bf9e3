package com.telravo.app.features.groupbuy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.features.groupbuy.components.GroupBuyLoading

/**
 * Holds the list screen's loading row as one shared lambda instance, since it captures nothing.
 */
internal object `ComposableSingletons$GroupBuyListScreenKt` {
  /**
   * The key 1514372388 must stay equal to the one given to traceEventStart below.
   */
  internal val `lambda$1514372388`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
    1514372388,
    false,
    {
      _: LazyItemScope,
      composer: Composer,
      changed: Int ->
      sourceInformation(composer, "C495@21623L237:GroupBuyListScreen.kt#3esy18")
      // When (changed and 0x11) equals 0x10 the body is skipped and the earlier output is kept.
      if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(1514372388,
              changed, -1,
              "com.telravo.app.features.groupbuy.ComposableSingletons${'$'}GroupBuyListScreenKt.lambda${'$'}1514372388.<anonymous> (GroupBuyListScreen.kt:495)")
        }
        // 0b0110 marks the modifier as static because it is built only from constants. heightIn
        // keeps the row at least 220.dp tall even if the loading content is smaller.
        GroupBuyLoading(
          Modifier
            .fillMaxWidth()
            .padding(horizontal = ITEM_SIDE_PADDING)
            .heightIn(min = 220.dp),
          composer,
          0b0110,
          0,
        )
        // Ends the trace section only while tracing is active, pairing with the start above.
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else  {
        composer.skipToGroupEnd()
      }
    },
) as Function3<LazyItemScope, Composer, Int, Unit>
}
