package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.message_type.ImageMessageItem
import com.telravo.app.features.chat.widgets.message_type.QuoteMessageItem
import com.telravo.app.features.chat.widgets.message_type.TextMessageItem
import com.telravo.app.features.chat.widgets.message_type.VideoMessageItem
import com.telravo.app.features.chat.widgets.message_type.VoiceMessageItem

internal class MessageBodyContent(
    private val msg: MessageItemUI,
    private val jumpToOrigin: (String) -> Unit
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C:ChatMessageList.kt#21rexm")
        // Skipped when the low two bits of changed equal 2 and the composer allows it; the else
        // branch then keeps the earlier body.
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1586080830,
                    changed,
                    -1,
                    "com.telravo.app.features.chat.widgets.ChatMessageList.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatMessageList.kt:1339)"
                )
            }
            // Pick the bubble body by the message's numeric content type
            when (msg.contentType) {
                // Both 101 and 106 render through TextMessageItem; each branch opens its own
                // replace group with a distinct key, so a change of content type replaces the body
                // instead of reusing another type's slots.
                101, 106 -> {
                    composer.startReplaceGroup(-1998633099)
                    sourceInformation(composer, "1341@68564L27")
                    TextMessageItem(msg, composer, 0)
                    composer.endReplaceGroup()
                }

                115 -> {
                    composer.startReplaceGroup(-1998289247)
                    sourceInformation(composer, "1348@68989L30")
                    EmojiMessageBubble(msg, composer, 0)
                    composer.endReplaceGroup()
                }

                102 -> {
                    composer.startReplaceGroup(-1998461452)
                    sourceInformation(composer, "1344@68737L28")
                    ImageMessageItem(msg, composer, 0)
                    composer.endReplaceGroup()
                }

                103 -> {
                    composer.startReplaceGroup(-1998038860)
                    sourceInformation(composer, "1351@69163L28")
                    VoiceMessageItem(msg, composer, 0)
                    composer.endReplaceGroup()
                }

                104 -> {
                    composer.startReplaceGroup(-1997868236)
                    sourceInformation(composer, "1354@69335L28")
                    VideoMessageItem(msg, composer, 0)
                    composer.endReplaceGroup()
                }

                202 -> {
                    composer.startReplaceGroup(-1997683662)
                    sourceInformation(composer, "1357@69516L190")
                    // Only this branch takes jumpToOrigin, the callback given at construction.
                    QuoteMessageItem(msg, jumpToOrigin, composer, 0, 0)
                    composer.endReplaceGroup()
                }

                else -> {
                    // Any other content type renders nothing, yet still opens and closes a group
                    // so the group structure stays consistent with whichever branch ran before.
                    composer.startReplaceGroup(-1997318203)
                    composer.endReplaceGroup()
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
