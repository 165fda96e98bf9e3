/*
 * Building blocks of the chat settings page (ChatDetailScreen): white rounded cards, plain and
 * toggle rows, the red "danger" row, the floating top bar and the remark dialog.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * RowText colours default row titles and the top bar; RowIcon tints row icons on every row except
 * danger rows.
 */
private val RowText = Color(0xFF1F2937)
private val RowIcon = Color(0xFF6B7280)
/**
 * SettingsRow compares a row's title colour with this value to pick the icon tint, so any row
 * passed exactly this colour also gets a red icon.
 */
private val DangerRed = Color(0xFFE53935)

/**
 * Padding comes before clip and background, so the 16dp side gap stays outside the rounded white
 * card; content runs in the Column's ColumnScope, so callers stack rows and SettingsDivider inside
 * it.
 */
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clip(RoundedCornerShape(14.dp)).background(Color.White),
        content = content,
    )
}

@Composable
internal fun SettingsDivider() {
    // Starts 20dp in, matching the rows' horizontal padding, so the hairline begins under the icon
    // and not at the card edge.
    Box(Modifier.fillMaxWidth().padding(start = 20.dp).height(0.5.dp).background(Color(0xFFF0F0F3)))
}

/**
 * Shared row layout. A null onClick leaves the row with no click handler, which the toggle row
 * relies on so that only its Switch reacts.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, color: Color, onClick: (() -> Unit)?, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Worked case: DangerItem passes DangerRed, so the icon is red; SettingsItem passes
        // RowText, so the icon falls back to grey RowIcon.
        Icon(icon, contentDescription = null, tint = if (color == DangerRed) DangerRed else RowIcon, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes all leftover width, pushing the trailing content to the right edge.
        Text(title, fontSize = 15.sp, color = color, modifier = Modifier.weight(1f))
        trailing()
    }
}

@Composable
internal fun SettingsItem(icon: ImageVector, title: String, onClick: () -> Unit) {
    SettingsRow(icon, title, RowText, onClick) { Text("›", fontSize = 18.sp, color = Color(0xFFC7CBD1)) }
}

@Composable
internal fun SettingsToggleItem(icon: ImageVector, title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The Switch keeps no state: it shows the caller's checked value, so it only moves if
    // onCheckedChange updates that value.
    SettingsRow(icon, title, RowText, null) {
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Color(0xFF6366F1)),
        )
    }
}

@Composable
internal fun DangerItem(icon: ImageVector, title: String, onClick: () -> Unit) {
    // The trailing slot is empty, so danger rows show no chevron.
    SettingsRow(icon, title, DangerRed, onClick) {}
}

/** 悬浮顶栏：随滚动从透明渐变为白底，标题同步淡入。 */
@Composable
internal fun ChatDetailTopBar(onBack: () -> Unit, alpha: Float) {
    // alpha is used as the background's alpha, in the 0 to 1 range: at 0 the bar is transparent,
    // at 1 solid white. statusBarsPadding comes after background, so the fill also covers the
    // status bar, with the 48dp bar below it.
    Box(Modifier.fillMaxWidth().background(Color.White.copy(alpha = alpha)).statusBarsPadding().height(48.dp)) {
        // The back arrow's colour ignores alpha, so it stays fully visible and tappable even while
        // the bar is transparent.
        Text(
            "‹",
            fontSize = 26.sp,
            color = RowText,
            modifier = Modifier.align(Alignment.CenterStart).clickable(onClick = onBack).padding(horizontal = 16.dp),
        )
        // The title fades with the same alpha as the background; at 0.5 both are half transparent.
        Text("聊天详情", fontSize = 16.sp, color = RowText.copy(alpha = alpha), modifier = Modifier.align(Alignment.Center))
    }
}

/** 修改好友备注的输入框对话框（最多 20 字）。 */
@Composable
internal fun RemarkInputDialog(initialText: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // remember has no key, so initialText is read only when the dialog first enters composition;
    // later changes to it are ignored while the dialog stays shown.
    var text by remember { mutableStateOf(initialText) }
    // take(20) also cuts pasted text to 20 UTF-16 characters. onConfirm gets the text as typed,
    // which may be empty. The dialog never hides itself; the caller must remove it in onConfirm or
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("设置备注", fontSize = 16.sp) },
        text = {
            OutlinedTextField(value = text, onValueChange = { text = it.take(20) }, singleLine = true, placeholder = { Text("请输入备注") })
        },
        confirmButton = { TextButton(onClick = { onConfirm(text) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
