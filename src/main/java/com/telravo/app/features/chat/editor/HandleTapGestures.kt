/*
 * Handles one touch sequence on the editor canvas, from the first down until release, with all hit
 * testing done in image coordinates. A down on a text op commits any pending draft and selects
 * that text. Every later pan or pinch then rewrites that op inside the shared ops list until all
 * fingers lift. A down elsewhere clears the text selection, waits for a clean release, commits any
 * draft, and opens an empty draft at the tap point with focus and keyboard.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import com.telravo.app.core.ui.KeyboardDismisser

/**
 * 单指手势：按下命中文本 → 选中 + 收键盘；未命中则松手后提交草稿、在该处起新文本并弹键盘。
 * 选中文本后持续处理本次触屏直到全部松开：拖拽移动、双指捏合缩放，只改该文本的位置与字号。
 */
internal suspend fun AwaitPointerEventScope.handleTapGestures(
    geometry: ImageGeometry,
    keyboardDismisser: KeyboardDismisser,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    ops: MutableState<List<EditOp>>,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily,
    draftText: MutableState<String>,
    draftTopLeft: MutableState<Offset?>,
    base: MutableState<ImageBitmap>,
    textWeight: MutableState<TextWeightOption>,
    textColor: MutableState<Color>,
    nextIdState: MutableState<Long>,
    redo: MutableState<List<EditOp>>,
    selectedStickerId: MutableState<Long?>,
    selectedTextId: MutableState<Long?>,
) {
    // With requireUnconsumed = false, a down already consumed by another handler still starts this
    // gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Both the hit test and any new draft position use image coordinates, not screen pixels.
    val imagePt = geometry.screenToImage(down.position)
    // 命中倒序（后加的优先），取首个命中。
    val text = ops.value.asReversed()
        .firstNotNullOfOrNull { op ->
            (op as? EditOp.Text)?.takeIf {
                hitText(it, imagePt, textMeasurer, fontFamily)
            }
        }
    if (text != null) {
        // commitDraft runs whenever the draft has text or merely a position.
        if (draftText.value.isNotEmpty() || draftTopLeft.value != null) {
            // 选中前先提交正在编辑的草稿，再切换选中。
            commitDraft(
                draftText, base, draftTopLeft, textMeasurer, fontFamily,
                textWeight, textColor, ops, nextIdState, redo,
            )
        }
        keyboardDismisser.dismiss()
        selectedStickerId.value = null
        selectedTextId.value = text.id
        // 消费按下事件，避免其它手势再处理它。
        down.consume()
        // 继续本轮触屏：拖拽与双指捏合作用于该文本，直到全部松开。
        // 不经 touch slop 判定，直接处理每次事件。
        while (true) {
            val event = awaitPointerEvent()
            val active = event.changes.filter { it.pressed }
            // The loop ends only when no pointer is pressed, and the function then returns without
            // a separate wait for the up event.
            if (active.isEmpty()) break
            val zoom = event.calculateZoom() // 本轮双指捏合乘数，单指为 1
            val pan = event.calculatePan() // 本轮屏幕像素平移量
            // Events with neither zoom nor pan leave ops untouched, so no new list is assigned.
            if (zoom != 1f || pan != Offset.Zero) {
                ops.value = ops.value.map { op ->
                    if (op is EditOp.Text && op.id == text.id) {
                        val t = op
                        // For example, 40px × 1.5 gives 60px. On a 1000×800 image the cap is 800 ×
                        // 0.6 = 480, and the floor is 12.
                        val newFont = if (zoom != 1f) {
                            (t.fontSizePx * zoom).coerceIn(12f, minOf(geometry.imageWidth, geometry.imageHeight) * 0.6f)
                        } else {
                            t.fontSizePx
                        }
                        // 缩放以中心为原点：居中点不动，由"居中点 ± 新半宽高"反算 topLeft。
                        val z = if (newFont != t.fontSizePx) {
                            // For example, an old size of 100×40 at (10,20) gives the center
                            // (60,40). A new size of 150×60 then gives topLeft (-15,10).
                            val oldSize = measureEditorText(t.text, t.fontSizePx, t.weight, t.color, textMeasurer, fontFamily).size
                            val newSize = measureEditorText(t.text, newFont, t.weight, t.color, textMeasurer, fontFamily).size
                            val cx = t.topLeft.x + oldSize.width / 2f
                            val cy = t.topLeft.y + oldSize.height / 2f
                            t.copy(fontSizePx = newFont, topLeft = Offset(cx - newSize.width / 2f, cy - newSize.height / 2f))
                        } else {
                            t
                        }
                        // Screen pan is divided by geometry.scale to get image pixels, so 20px at
                        // scale 2 moves the text 10.
                        if (pan != Offset.Zero) z.copy(topLeft = z.topLeft + pan / geometry.scale) else z
                    } else {
                        op
                    }
                }
            }
            // Only pressed changes are consumed, and released pointers pass through.
            event.changes.forEach { if (it.pressed) it.consume() }
        }
        return
    }
    // Missing every text clears the text selection at once, even if the touch is later cancelled.
    selectedTextId.value = null
    // A cancelled touch returns here, so no draft is committed or started.
    waitForUpOrCancellation() ?: return
    if (draftText.value.isNotEmpty() || draftTopLeft.value != null) {
        commitDraft(
            draftText, base, draftTopLeft, textMeasurer, fontFamily,
            textWeight, textColor, ops, nextIdState, redo,
        )
    }
    // 文本任一时刻只一条在打字：起新文本时草稿清空。
    draftTopLeft.value = imagePt
    draftText.value = ""
    focusRequester.requestFocus()
    // If keyboardController is null, only focus is requested.
    keyboardController?.show()
}

/**
 * 把文本草稿提交为一条文字操作（与编辑页的提交规则一致：有落点用落点，否则居中；空草稿不提交），
 * 然后清空草稿与落点。
 */
internal fun commitDraft(
    draftText: MutableState<String>,
    base: MutableState<ImageBitmap>,
    draftTopLeft: MutableState<Offset?>,
    textMeasurer: TextMeasurer,
    fontFamily: FontFamily,
    textWeight: MutableState<TextWeightOption>,
    textColor: MutableState<Color>,
    ops: MutableState<List<EditOp>>,
    nextIdState: MutableState<Long>,
    redo: MutableState<List<EditOp>>,
) {
    val text = draftText.value.trim()
    val bitmap = base.value
    if (text.isNotEmpty()) {
        val fontSize = defaultTextFontSizePx(bitmap.width, bitmap.height)
        val topLeft = draftTopLeft.value ?: run {
            val measured = measureEditorText(text, fontSize, textWeight.value, textColor.value, textMeasurer, fontFamily)
            Offset(bitmap.width / 2f - measured.size.width / 2f, bitmap.height / 2f - measured.size.height / 2f)
        }
        val id = nextIdState.value.also { nextIdState.value = it + 1 }
        ops.value = ops.value + EditOp.Text(id, text, topLeft, textColor.value, textWeight.value, fontSize)
        redo.value = emptyList()
    }
    draftText.value = ""
    draftTopLeft.value = null
}
