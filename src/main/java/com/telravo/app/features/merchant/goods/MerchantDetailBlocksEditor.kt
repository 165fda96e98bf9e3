/*
 * Renders an editable list of merchant detail blocks (paragraph, subheading or image) plus chips
 * that append new blocks, keeping no list state of its own. Every edit goes back to the caller as
 * a callback carrying the block's index, and the caller owns the block list and applies the
 * change. Each row gets per-index lambdas that wrap the list-level callbacks, so rows never see
 * their own position. The single uploading flag is shared by every image row.
 */
package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

@Composable
fun MerchantDetailBlocksEditor(
    blocks: List<MerchantBlockDraft>,
    uploading: Boolean,
    onAdd: (String) -> Unit,
    onRemove: (Int) -> Unit,
    onMove: (Int, Int) -> Unit,
    onSetText: (Int, String) -> Unit,
    onPickImage: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        blocks.forEachIndexed { i, blk ->
            val canMoveUp = i > 0
            // Bounds for reordering: with three blocks, index 0 cannot move up and index 2 cannot
            // move down; a lone block can do neither.
            val canMoveDown = i < blocks.lastIndex
            // Each wrapper is remembered per callback and index, so rows receive the same lambda
            // across recompositions. The lambda is rebuilt only when the parent passes a new
            // callback or the block's index changes.
            val onRemoveBlock = remember(onRemove, i) { { onRemove(i) } }
            // Moves are sent as a signed step of -1 or 1 from the current index, and the caller
            // resolves the target position.
            val onMoveUp = remember(onMove, i) { { onMove(i, -1) } }
            val onMoveDown = remember(onMove, i) { { onMove(i, 1) } }
            val onSetBlockText = remember(onSetText, i) { setText@{ text: String -> onSetText(i, text) } }
            val onPickBlockImage = remember(onPickImage, i) { { onPickImage(i) } }
            MerchantBlockRow(
                index = i,
                draft = blk,
                canMoveUp = canMoveUp,
                canMoveDown = canMoveDown,
                uploading = uploading,
                onRemove = onRemoveBlock,
                onMoveUp = onMoveUp,
                onMoveDown = onMoveDown,
                onSetText = onSetBlockText,
                onPickImage = onPickBlockImage,
            )
            // The spacer follows every row, the last one included, which separates the list from
            // the add chips.
            Spacer(Modifier.height(10.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The type strings sent here ("p", "h2", "img") are the same values the row checks to
            // choose its label and editor.
            BlockAddChip("加段落", remember(onAdd) { { onAdd("p") } })
            BlockAddChip("加小标题", remember(onAdd) { { onAdd("h2") } })
            BlockAddChip("加图片", remember(onAdd) { { onAdd("img") } })
        }
    }
}

@Composable
private fun BlockAddChip(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(ShopColors.tagBg, RoundedCornerShape(16.dp))
            .clickableNoRipple(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, fontSize = 13.sp, color = ShopColors.subText)
    }
}

@Composable
private fun MerchantBlockRow(
    index: Int,
    draft: MerchantBlockDraft,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    uploading: Boolean,
    onRemove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onSetText: (String) -> Unit,
    onPickImage: () -> Unit,
) {
    // Any type other than "h2" or "img" falls back to the paragraph label and, below, to the text
    // editor.
    val headerLabel = when (draft.type) {
        "h2" -> "小标题"
        "img" -> "图片"
        else -> "段落"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        // 头部：类型标签 + 排序 / 删除
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = headerLabel, fontSize = 12.sp, color = ShopColors.subText,
                fontWeight = FontWeight.Medium)
            // The weighted spacer takes the leftover width, which pushes the three action buttons
            // to the row's end.
            Spacer(Modifier.weight(1f))
            BlockIconAction("↑", canMoveUp, onMoveUp)
            BlockIconAction("↓", canMoveDown, onMoveDown)
            // Remove is always enabled, and its danger flag tints it with the accent color.
            BlockIconAction("删", true, onRemove, danger = true)
        }
        Spacer(Modifier.height(8.dp))

        // Only "img" blocks use the URL; all other blocks edit the text field, with one minimum
        // line for subheadings and five for paragraphs.
        if (draft.type == "img") {
            MerchantBlockImage(draft.url, uploading, onPickImage)
        } else {
            MerchantField(
                value = draft.text, onValueChange = onSetText,
                placeholder = if (draft.type == "h2") "小标题文字" else "段落文字",
                minLines = if (draft.type == "h2") 1 else 5,
            )
        }
    }
}

@Composable
private fun MerchantBlockImage(url: String, uploading: Boolean, onPick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(ShopColors.cardBg, RoundedCornerShape(8.dp))
                .clickableNoRipple(onClick = onPick),
            contentAlignment = Alignment.Center,
        ) {
            // A blank URL (empty or whitespace only) shows the pick prompt instead of loading an
            // image. The box stays clickable in both cases, so tapping it either picks or replaces
            // the image.
            if (url.isBlank()) {
                Text(text = "＋ 选图", fontSize = 13.sp, color = ShopColors.hintText)
            } else {
                AsyncImage(
                    model = url, contentDescription = null,
                    modifier = Modifier.fillMaxWidth().height(88.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = if (url.isBlank()) "还没有选图片" else "点缩略图可更换",
                fontSize = 12.sp, color = ShopColors.hintText,
            )
            // This is the shared flag, so while it is true every image block shows the uploading
            // notice, not only the one being replaced.
            if (uploading) {
                Spacer(Modifier.height(4.dp))
                Text(text = "上传中…", fontSize = 12.sp, color = ShopColors.accent)
            }
        }
    }
}

@Composable
private fun BlockIconAction(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // A disabled button gets no click modifier at all, so taps do nothing rather than invoking a
    // callback that would have to check bounds.
    Box(
        modifier = Modifier
            .padding(start = 4.dp)
            .size(28.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(6.dp))
            .then(if (enabled) Modifier.clickableNoRipple(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            color = when {
                // The disabled check comes first, so a disabled button is always dimmed, even one
                // marked as danger.
                !enabled -> ShopColors.hintText.copy(alpha = 0.4f)
                danger -> ShopColors.accent
                else -> ShopColors.subText
            },
        )
    }
}
