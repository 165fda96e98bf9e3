/*
 * Finishes the send step by reading the original-quality toggle and passing it, with the items,
 * edit documents, measurer and font, to buildPreviewSendResult.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily

import com.telravo.app.features.chat.widgets.picker.PhotoItem

internal suspend fun buildFinishSendOutcome(
    items: List<PhotoItem>,
    docsSnapshot: Map<Int, ImageEditDoc>,
    exportMeasurer: TextMeasurer,
    fontFamily: FontFamily,
    originalOn: MutableState<Boolean>,
): Pair<PreviewSendResult, Int> {
    // Read once before the suspending call, so a later change to the toggle does not affect this
    // result.
    val isOriginal = originalOn.value
    return buildPreviewSendResult(
        items,
        docsSnapshot,
        isOriginal,
        exportMeasurer,
        fontFamily,
    )
}
