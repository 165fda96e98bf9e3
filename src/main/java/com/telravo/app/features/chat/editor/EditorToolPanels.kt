/*
 * Builds the image editor's Compose controls: a top bar, a bottom tab bar of tools, a secondary
 * panel for each tool, and a crop bar. Every composable here is stateless. It draws from the
 * values it is passed and reports taps through callbacks, so the caller owns the selected tool,
 * colour, width index, text weight and draft text. Panels share PanelContainer for their
 * background and padding, and build on ColorSwatches, SizeChips and Chip. Width choices are
 * reported as a position (0, 1 or 2) matching the three labels, and both width-factor lists also
 * hold three entries.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.chat.widgets.wxpicker.WxColors

/**
 * 图片编辑器的各个工具栏/面板。
 *
 * 包含：
 *  - [EditorTopBar]：顶部栏（取消 / 撤销 / 重做 / 完成）
 *  - [EditorToolBar]：底部主工具条（画笔 / 表情 / 文本 / 裁剪 / 马赛克）
 *  - [PanelContainer] 及画笔 / 马赛克 / 表情 / 文本等各工具的"二级面板"，以及裁剪工具条 [CropToolBar]
 *  - 预设样式资源（[EditorPalette] / [EditorWeights] / [EditorEmojis] / 画笔·马赛克笔宽因子）
 */

/** 可选颜色板：画笔/文本等工具共用的预设 8 色。 */
internal val EditorPalette = listOf(
    Color.White, Color.Black, Color(0xFFEF4444),
    Color(0xFFF97316), Color(0xFFFACC15), Color(0xFF22C55E),
    Color(0xFF3B82F6), Color(0xFFA855F7),
)

/** 文本粗细预设及其中文标签。 */
internal val EditorWeights = listOf(
    TextWeightOption.Default to "默认",
    TextWeightOption.Light to "细体",
    TextWeightOption.Medium to "中体",
    TextWeightOption.Bold to "粗体",
)

/** 表情面板的预设 emoji 列表（40 个）。 */
internal val EditorEmojis = listOf(
    "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D",
    "\uD83E\uDD70", "\uD83D\uDE18", "\uD83D\uDE0E", "\uD83E\uDD14",
    "\uD83D\uDE2D", "\uD83D\uDE21", "\uD83D\uDE31", "\uD83D\uDE34",
    "\uD83E\uDD22", "\uD83E\uDD73", "\uD83D\uDE1C", "\uD83D\uDE44",
    "\uD83D\uDE0F", "\uD83E\uDD17", "\uD83E\uDD29", "\uD83D\uDE07",
    "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4F", "\uD83D\uDE4F",
    "\uD83D\uDCAA", "\u2764\uFE0F", "\uD83D\uDC94", "\uD83D\uDD25",
    "\u2728", "\uD83C\uDF89", "\uD83C\uDF81", "\uD83C\uDF39",
    "\uD83C\uDF7A", "\uD83C\uDF49", "\u26A1", "\uD83D\uDCAF",
    "\uD83D\uDCA3", "\uD83D\uDCA9", "\uD83D\uDC36", "\uD83D\uDC31",
)

/** 画笔宽度预设。 */
internal val EditorBrushWidthFactors = listOf(0.6f, 1.0f, 1.8f)

/** 马赛克笔宽预设。 */
internal val EditorMosaicWidthFactors = listOf(0.7f, 1.0f, 1.6f)

/**
 * 图片编辑器顶栏。
 * 左侧"取消"，中间"撤销 / 重做"，右侧"完成"（[doneEnabled] 为 false 时不可点击）。
 */
@Composable
internal fun EditorTopBar(
    canUndo: Boolean,
    canRedo: Boolean,
    onCancel: () -> Unit,
    onUndo: () -> Unit,
    onRedo: () -> Unit,
    onDone: () -> Unit,
    doneEnabled: Boolean = true,
) {
    // statusBarsPadding comes before height, so the 52dp applies below the status-bar inset and
    // the bar's total height is the inset plus 52dp. Reversing the order would let the inset eat
    // into the 52dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(WxColors.barBackground)
            .statusBarsPadding()
            .height(52.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TopBarAction(text = "取消", enabled = true, accent = false, onClick = onCancel)
        // The two weight(1f) spacers split the leftover width equally, which places the undo/redo
        // pair midway between the cancel and done actions.
        Spacer(modifier = Modifier.weight(1f))
        TopBarAction(text = "撤销", enabled = canUndo, accent = false, onClick = onUndo)
        Spacer(modifier = Modifier.width(8.dp))
        TopBarAction(text = "重做", enabled = canRedo, accent = false, onClick = onRedo)
        Spacer(modifier = Modifier.weight(1f))
        TopBarAction(
            text = "完成",
            enabled = doneEnabled,
            accent = true,
            onClick = onDone,
        )
    }
}

/**
 * Shared text button for the top bar and the crop bar. It sets colour and weight from enabled and
 * accent, and only fires onClick while enabled.
 */
@Composable
private fun TopBarAction(
    text: String,
    enabled: Boolean,
    accent: Boolean = false,
    onClick: () -> Unit,
) {
    // 禁用时以半透明文字显示，且不响应点击。
    val color = when {
        // The disabled case is checked before accent, so a disabled accented button (for example
        // 完成 with doneEnabled false) is dimmed rather than green.
        !enabled -> WxColors.textPrimary.copy(alpha = 0.35f)
        accent -> WxColors.accentGreen
        else -> WxColors.textPrimary
    }
    // Accented buttons are set semi-bold as well as green.
    val weight = if (accent) FontWeight.SemiBold else FontWeight.Normal
    // Clipping comes before clickable so the press ripple stays inside the rounded corners. The
    // padding follows clickable, so the padded area is also part of the touch target.
    Text(
        text = text,
        color = color,
        fontSize = 16.sp,
        fontWeight = weight,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    )
}

/** 底部主工具条：画笔 / 表情 / 文本 / 裁剪 / 马赛克 五个 tab。*/
@Composable
internal fun EditorToolBar(
    current: EditorTool?,
    onSelect: (EditorTool) -> Unit,
) {
    // The order of this list is the left-to-right order of the tabs.
    val items = listOf(
        EditorTool.Brush to "画笔",
        EditorTool.Sticker to "表情",
        EditorTool.Text to "文本",
        EditorTool.Crop to "裁剪",
        EditorTool.Mosaic to "马赛克",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(WxColors.barBackground)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab is highlighted when it equals current, so a null current highlights none of them.
        // Tapping an already-active tab still calls onSelect; any toggling behaviour is up to the
        // caller.
        items.forEach { (t, label) ->
            val active = current == t
            Text(
                text = label,
                color = if (active) WxColors.accentGreen else WxColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onSelect(t) }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 各工具"二级面板"的通用容器。*/
@Composable
private fun PanelContainer(content: @Composable ColumnScope.() -> Unit) {
    // Fills the width with the bar background and stacks the panel content top-to-bottom, aligned
    // to the start edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(WxColors.barBackground)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

/**
 * Brush options: a colour row plus three width chips. The chip position is passed straight through
 * to onWidthFactorIndex.
 */
@Composable
internal fun BrushPanel(
    color: Color,
    onColor: (Color) -> Unit,
    widthFactorIndex: Int,
    onWidthFactorIndex: (Int) -> Unit,
) {
    PanelContainer {
        // Selection is by colour equality with the palette entries, so a colour outside
        // EditorPalette highlights no swatch.
        ColorSwatches(selected = color, onSelect = onColor)
        Spacer(modifier = Modifier.height(10.dp))
        SizeChips(
            labels = listOf("细", "中", "粗"),
            selectedIndex = widthFactorIndex,
            onSelect = onWidthFactorIndex,
        )
    }
}

/**
 * Mosaic options: an explanatory line and the same three width chips as the brush panel.
 */
@Composable
internal fun MosaicPanel(
    widthFactorIndex: Int,
    onWidthFactorIndex: (Int) -> Unit,
) {
    PanelContainer {
        Text(
            text = "涂抹的区域会被像素化",
            color = WxColors.textPrimary.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        SizeChips(
            labels = listOf("细", "中", "粗"),
            selectedIndex = widthFactorIndex,
            onSelect = onWidthFactorIndex,
        )
    }
}

/**
 * Emoji picker; a tap hands the emoji string itself to onPick.
 */
@Composable
internal fun StickerPanel(onPick: (String) -> Unit) {
    PanelContainer {
        Text(
            text = "点击添加表情，拖动调整位置，双指捏合缩放大小",
            color = WxColors.textPrimary.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // LazyRow only composes the visible emoji, and the row scrolls sideways because the 40
        // entries at 28sp do not fit on one screen width.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(EditorEmojis) { emoji ->
                Text(
                    text = emoji,
                    fontSize = 28.sp,
                    modifier = Modifier.clickable { onPick(emoji) },
                )
            }
        }
    }
}

/**
 * Text entry panel. The draft is fully controlled by the caller through draft and onDraftChange.
 * Colour and weight are applied to the field's own style, so the typed text previews how it will
 * look.
 */
@Composable
internal fun TextPanel(
    draft: String,
    onDraftChange: (String) -> Unit,
    color: Color,
    onColor: (Color) -> Unit,
    weight: TextWeightOption,
    onWeight: (TextWeightOption) -> Unit,
    focusRequester: FocusRequester,
    onConfirm: () -> Unit,
) {
    PanelContainer {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color.White.copy(alpha = 0.12f))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            ) {
                // 输入为空时在输入框下方叠加占位提示
                if (draft.isEmpty()) {
                    // The placeholder uses the same 16sp size as the field, so the hint sits where
                    // typed text will appear.
                    Text(
                        text = "输入文字",
                        color = WxColors.textPrimary.copy(alpha = 0.4f),
                        fontSize = 16.sp,
                    )
                }
                // This field is controlled: if onDraftChange does not feed the new string back
                // into draft, typing has no visible effect. maxLines = 3 stops the field growing
                // past three lines.
                BasicTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    textStyle = TextStyle(
                        color = color,
                        fontSize = 16.sp,
                        fontWeight = weight.toFontWeight(),
                    ),
                    maxLines = 3,
                    cursorBrush = SolidColor(WxColors.textPrimary),
                )
            }
            Spacer(modifier = Modifier.width(10.dp))
            // onConfirm receives no text, so the caller must read its own draft when confirming.
            Text(
                text = "完成",
                color = WxColors.accentGreen,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onConfirm)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "已添加的文字可直接拖动，双指捏合缩放大小",
            color = WxColors.textPrimary.copy(alpha = 0.7f),
            fontSize = 13.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Reuses the same palette as the brush panel, so text and strokes offer identical colours.
        ColorSwatches(selected = color, onSelect = onColor)
        Spacer(modifier = Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A weight chip is highlighted when it equals weight, and a tap reports that preset's
            // option.
            EditorWeights.forEach { (opt, label) ->
                Chip(
                    text = label,
                    selected = weight == opt,
                    onClick = { onWeight(opt) },
                )
            }
        }
    }
}

/**
 * Crop-mode bar laid out like the top bar. All four actions are always enabled and only 完成 is
 * accented.
 */
@Composable
internal fun CropToolBar(
    onCancel: () -> Unit,
    onRotate: () -> Unit,
    onReset: () -> Unit,
    onDone: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(WxColors.barBackground)
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Positional arguments follow TopBarAction's order: text, enabled, accent, onClick.
        TopBarAction("取消", true, false, onCancel)
        Spacer(modifier = Modifier.weight(1f))
        TopBarAction("旋转", true, false, onRotate)
        Spacer(modifier = Modifier.width(8.dp))
        TopBarAction("还原", true, false, onReset)
        Spacer(modifier = Modifier.weight(1f))
        TopBarAction("完成", true, true, onDone)
    }
}

@Composable
private fun ColorSwatches(selected: Color, onSelect: (Color) -> Unit) {
    // SpaceBetween spreads the eight swatches across the full width, with the first and last at
    // the edges.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        EditorPalette.forEach { c ->
            val isSel = c == selected
            // A selected swatch grows from 26dp to 30dp and gets a 2dp solid white ring instead of
            // a 1dp faint one. The row height follows the larger size. Clipping before background
            // and border keeps both circular, and it also makes the touch area circular.
            Box(
                modifier = Modifier
                    .size(if (isSel) 30.dp else 26.dp)
                    .clip(CircleShape)
                    .background(c)
                    .border(
                        width = if (isSel) 2.dp else 1.dp,
                        color = if (isSel) Color.White else Color.White.copy(alpha = 0.35f),
                        shape = CircleShape,
                    )
                    .clickable { onSelect(c) },
            )
        }
    }
}

/**
 * A chip is highlighted when its position equals selectedIndex. For example, index 1 highlights 中,
 * and an index outside 0..2 highlights nothing.
 */
@Composable
private fun SizeChips(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEachIndexed { idx, label ->
            Chip(text = label, selected = idx == selectedIndex, onClick = { onSelect(idx) })
        }
    }
}

/**
 * A selected chip shows black semi-bold text on the accent green, while an unselected one shows
 * normal text on a faint white fill.
 */
@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (selected) Color.Black else WxColors.textPrimary,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (selected) WxColors.accentGreen else Color.White.copy(alpha = 0.12f),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}
