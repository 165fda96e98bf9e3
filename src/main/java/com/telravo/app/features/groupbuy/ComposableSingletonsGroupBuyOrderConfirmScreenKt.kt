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
 * Shared instance of an 8.dp gap used as a list item; it captures nothing, so one object serves
 * every composition.
 */
internal object `ComposableSingletons$GroupBuyOrderConfirmScreenKt` {
  /**
   * The key -217249442 must stay equal to the traceEventStart key.
   */
  internal val `lambda$-217249442`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
    -217249442,
    false,
    {
      _: LazyItemScope,
      composer: Composer,
      changed: Int ->
      sourceInformation(composer, "C252@11995L29:GroupBuyOrderConfirmScreen.kt#3esy18")
      // Skips to the group end when (changed and 0x11) equals 0x10.
      if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(-217249442,
              changed, -1,
              "com.telravo.app.features.groupbuy.ComposableSingletons${'$'}GroupBuyOrderConfirmScreenKt.lambda${'$'}-217249442.<anonymous> (GroupBuyOrderConfirmScreen.kt:252)")
        }
        // 0b0110 tells Spacer its modifier is static.
        Spacer(Modifier.height(8.dp), composer, 0b0110)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else  {
        composer.skipToGroupEnd()
      }
    },
) as Function3<LazyItemScope, Composer, Int, Unit>
}
