/*
 * Provides Compose bottom-sheet pieces. AppBottomSheet wraps ModalBottomSheet with a title, a
 * scrollable content area and at most one bottom button. BottomSheetOption is a selectable row for
 * that content, and HintBottomSheet fills the sheet with numbered hints. Synonym parameters
 * resolve first-non-null-wins, so any of the names gives the same result. Closing through the
 * button or the content's close lambda animates the sheet away before the dismiss callback runs.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * 通用底部弹层：顶部标题，中间 [content]，底部可选一个关闭按钮。
 *
 * - [content] 收到 `close`：先收起动画再回调 [onDismiss]。
 * - 底部按钮文字取 confirmText / cancelText / closeText / doneText / dismissText 中传入的那个，
 *   都未传时不显示按钮（下滑或点遮罩关闭）。
 * - [onDismissRequest] 与 [onDismiss] 同义。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBottomSheet(
    title: String,
    onDismiss: () -> Unit = {},
    modifier: Modifier = Modifier,
    confirmText: String? = null,
    cancelText: String? = null,
    closeText: String? = null,
    doneText: String? = null,
    dismissText: String? = null,
    onDismissRequest: (() -> Unit)? = null,
    content: @Composable ColumnScope.(close: () -> Unit) -> Unit,
) {
    // onDismissRequest wins over onDismiss when both are given.
    val dismiss = onDismissRequest ?: onDismiss
    // The sheet opens fully and hides straight down, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // invokeOnCompletion calls dismiss after hide() finishes its animation, and also when that
    // coroutine is cancelled.
    val close: () -> Unit = {
        scope.launch { sheetState.hide() }.invokeOnCompletion { dismiss() }
    }
    // For example, cancelText="取消" together with doneText shows 取消, because cancelText comes
    // earlier in the chain.
    val buttonText = confirmText ?: cancelText ?: closeText ?: doneText ?: dismissText
    // A swipe down or a scrim tap calls dismiss directly, without going through close.
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = SheetBackground,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
    ) {
        // The caller's modifier styles this inner column, not the sheet container.
        Column(
            modifier = modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
        ) {
            Text(
                text = title,
                color = SheetTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            )
            // Content scrolls once it passes 560 dp, keeping the title and button in view.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // Content gets close so its own actions can animate the sheet out before dismiss.
                content(close)
            }
            // With none of the five texts set, no button or spacer is drawn.
            if (buttonText != null) {
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(23.dp))
                        .background(Color.White)
                        .clickable(onClick = close),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = buttonText, color = SheetTitle, fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * 底部弹层里的单选行：左侧可选图标，标题 + 可选说明，右侧选中圆点。
 * 文字、说明和图标各有同义参数（text、description/subtitle/info、icon/leadingIcon/leadingContent）。
 */
@Composable
fun BottomSheetOption(
    label: String = "",
    selected: Boolean = false,
    onClick: () -> Unit = {},
    text: String? = null,
    description: String? = null,
    subtitle: String? = null,
    info: String? = null,
    icon: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    // text overrides label. Since label defaults to "", the title can be empty.
    val title = text ?: label
    // The first non-null detail wins even if blank, and a blank one then hides the second line.
    val detail = description ?: subtitle ?: info
    // The first non-null leading slot wins, and a spacer follows only when one is present.
    val leading = icon ?: leadingIcon ?: leadingContent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, if (selected) SheetAccent else SheetDivider, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) {
            leading()
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(text = title, color = SheetTitle, fontSize = 15.sp)
            if (!detail.isNullOrBlank()) {
                Text(text = detail, color = SheetSubText, fontSize = 12.sp)
            }
        }
        // The radio dot is an 18 dp ring. A 4 dp padding leaves an 18 − 2×4 = 10 dp inner circle,
        // filled with accent only when selected.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .border(1.5.dp, if (selected) SheetAccent else SheetDivider, CircleShape)
                .padding(4.dp)
                .clip(CircleShape)
                .background(if (selected) SheetAccent else Color.Transparent)
        )
    }
}

/** 说明类底部弹层：逐条显示 [hints]，底部「我知道了」关闭。 */
@Composable
fun HintBottomSheet(
    title: String,
    hints: List<String>,
    onDismiss: () -> Unit,
) {
    // The 我知道了 button hides the sheet, then calls onDismiss.
    AppBottomSheet(title = title, onDismiss = onDismiss, confirmText = "我知道了") {
        hints.forEachIndexed { index, hint ->
            Text(
                text = "${index + 1}. $hint",
                color = SheetSubText,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
    }
}

/**
 * Palette shared by the composables in this file.
 */
private val SheetBackground = Color(0xFFF3F4F6)
private val SheetTitle = Color(0xFF111827)
private val SheetSubText = Color(0xFF6B7280)
private val SheetDivider = Color(0xFFE5E7EB)
private val SheetAccent = Color(0xFFA855F7)
