/*
 * Models the overlay operations an editor layer records: freehand strokes, text, emoji stickers
 * and mosaic strokes. Each one carries an id plus its own geometry in pixels.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * 编辑器叠加层上的一个操作（画笔笔迹 / 文字 / 贴纸 / 马赛克）。
 *
 * [id] 用于区分各操作；操作实例按值相等（数据类）。
 */
sealed interface EditOp {
    /**
     * The id is the only property every variant shares, so code that handles a generic EditOp can
     * tell operations apart through it alone.
     */
    val id: Long

    /** 自由手绘笔迹。 */
    data class Stroke(
        override val id: Long,
        val points: List<Offset>,
        val color: Color,
        val widthPx: Float,
    ) : EditOp

    /** 文字。[topLeft] 为文字左上角。 */
    data class Text(
        override val id: Long,
        val text: String,
        val topLeft: Offset,
        val color: Color,
        val weight: TextWeightOption,
        val fontSizePx: Float,
    ) : EditOp

    /** emoji 贴纸。[center] 为中心点，[sizePx] 为尺寸（px）。 */
    data class Sticker(
        override val id: Long,
        val emoji: String,
        val center: Offset,
        val sizePx: Float,
    ) : EditOp

    /** 马赛克笔迹。 */
    data class MosaicStroke(
        override val id: Long,
        val points: List<Offset>,
        val widthPx: Float,
    ) : EditOp
}
