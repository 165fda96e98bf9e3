package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 设置页分组之间的留白 */
@Composable
internal fun SectionSpacer() {
    Spacer(Modifier.fillMaxWidth().height(10.dp))
}

/**
 * 单行输入弹窗：最多 [maxLength] 字；「清空」立即回调 [onCleared] 并清空输入框，
 * 「确定」回调去掉首尾空格后的内容。
 */
@Composable
internal fun BeautifulInputDialog(
    title: String,
    initial: String,
    placeholder: String,
    maxLength: Int,
    onCancel: () -> Unit,
    onConfirm: (String) -> Unit,
    onCleared: () -> Unit,
) {
    var text by remember { mutableStateOf(initial.take(maxLength)) }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(title, fontSize = 17.sp) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(maxLength) },
                placeholder = { Text(placeholder, color = Color(0xFFBBBBBB)) },
                singleLine = true,
                supportingText = { Text("${text.length}/$maxLength") },
                modifier = Modifier.fillMaxWidth().background(Color.White),
            )
        },
        confirmButton = {
            Row {
                if (text.isNotEmpty()) {
                    TextButton(onClick = { text = ""; onCleared() }) { Text("清空", color = Color(0xFF999999)) }
                }
                TextButton(onClick = { onConfirm(text.trim()) }) { Text("确定") }
            }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消", color = Color(0xFF999999)) } },
    )
}
