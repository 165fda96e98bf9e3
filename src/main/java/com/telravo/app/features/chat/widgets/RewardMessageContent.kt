package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.RewardMessageItem

internal class RewardMessageContent(
    private val msg: MessageItemUI
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C1279@64763L29:ChatMessageList.kt#21rexm")
        // Runs the body unless the low two bits of changed equal 2 and the composer allows
        // skipping; otherwise the else branch keeps the earlier output.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1035443055,
                    changed,
                    -1,
                    "com.telravo.app.features.chat.widgets.ChatMessageList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatMessageList.kt:1279)"
                )
            }
            // The 0 passes no change hints, so RewardMessageItem itself checks msg.
            RewardMessageItem(msg, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
