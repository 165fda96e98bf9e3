package com.telravo.app.features.groupbuy

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * One shared instance of a lambda that captures nothing, so every composition of the home screen
 * reuses the same object.
 */
internal object `ComposableSingletons$GroupBuyHomeScreenKt` {
  /**
   * The key 690539843 must stay equal to the first traceEventStart argument; false leaves the
   * lambda untracked.
   */
  internal val `lambda$690539843`: Function3<LazyStaggeredGridItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
    690539843,
    false,
    {
      _: LazyStaggeredGridItemScope,
      composer: Composer,
      changed: Int ->
      sourceInformation(composer, "C1199@48723L21:GroupBuyHomeScreen.kt#3esy18")
      // Runs the body unless (changed and 0x11) equals 0x10; otherwise skipToGroupEnd keeps the
      // previous output.
      if (composer.shouldExecute(changed and 0x11 != 0x10, changed and 1)) {
        if (isTraceInProgress()) {
          traceEventStart(
              690539843,
              changed,
              -1,
              "com.telravo.app.features.groupbuy.ComposableSingletons${'$'}GroupBuyHomeScreenKt.lambda${'$'}690539843.<anonymous> (GroupBuyHomeScreen.kt:1199)"
          )
        }
        // 0 passes no change flags to the header.
        HomeRecommendHeader(composer, 0)
        if (isTraceInProgress()) {
          traceEventEnd()
        }
      } else  {
        composer.skipToGroupEnd()
      }
    },
) as Function3<LazyStaggeredGridItemScope, Composer, Int, Unit>
}
