package com.telravo.app.features.groupbuy

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared instance of a 4.dp gap used as a list item; it captures nothing, so one object is reused.
 */
internal object `ComposableSingletons$GroupBuyOrderDetailScreenKt` {
  /**
   * The key 93229237 must stay equal to the traceEventStart key.
   */
  internal val `lambda$93229237`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
    93229237,
    false,
    {
      _: LazyItemScope,
      composer: Composer,
      changed: Int ->
      sourceInformation(composer, "C231@10679L29:GroupBuyOrderDetailScreen.kt#3esy18")
      // Skips to the group end when (changed and 0x11) equals 0x10.
      if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(93229237, changed, -1,
              "com.telravo.app.features.groupbuy.ComposableSingletons${'$'}GroupBuyOrderDetailScreenKt.lambda${'$'}93229237.<anonymous> (GroupBuyOrderDetailScreen.kt:231)"
          )
        }
        // 6, which is 0b0110, marks the modifier argument as static.
        Spacer(Modifier.height(4.dp), composer, 6)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else  {
        composer.skipToGroupEnd()
      }
    },
) as Function3<LazyItemScope, Composer, Int, Unit>
}
