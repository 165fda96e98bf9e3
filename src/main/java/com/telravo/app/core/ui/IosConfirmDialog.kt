/*
 * Draws a centered confirm dialog in a Compose Dialog: title, optional body, and a row with an
 * optional cancel button plus a confirm button. Each role resolves from several synonym
 * parameters, first non-null wins: body text, confirm label, confirm color and the callbacks.
 * Setting either enabled or confirmEnabled to false greys the confirm label and stops its clicks.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * iOS 风格确认弹窗：标题、正文、底部「取消 | 确认」两个按钮。
 *
 * - [cancelText] 传 null 时只保留确认按钮（单按钮提示框）。
 * - 点取消走 [onCancel]（未传时走 [onDismiss]）；点外部或返回键走 [onDismiss]。
 * - 正文、按钮文字、颜色和回调另有几个同义参数（description/content/body/text、confirmLabel、
 *   confirmTextColor/positiveColor、dismissText、onPositiveClick/onNegativeClick），传了即生效。
 */
@Composable
fun IosConfirmDialog(
    title: String,
    message: String = "",
    confirmText: String = "确定",
    cancelText: String? = "取消",
    confirmColor: Color = IosDialogAccent,
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onCancel: (() -> Unit)? = null,
    enabled: Boolean = true,
    confirmEnabled: Boolean = true,
    description: String? = null,
    content: String? = null,
    body: String? = null,
    text: String? = null,
    confirmLabel: String? = null,
    confirmTextColor: Color? = null,
    positiveColor: Color? = null,
    dismissText: String? = cancelText,
    onPositiveClick: (() -> Unit)? = null,
    onNegativeClick: (() -> Unit)? = null,
) {
    // For example, body="A" with message="B" shows A. An empty string from an earlier synonym
    // still wins, and then hides the body line.
    val bodyText = description ?: content ?: body ?: text ?: message
    // onPositiveClick replaces onConfirm entirely when given.
    val confirm = onPositiveClick ?: onConfirm
    // Cancel button order: onNegativeClick, then onCancel, then onDismiss.
    val cancel = onNegativeClick ?: onCancel ?: onDismiss
    // Outside taps and back press skip onCancel. A caller that passes only onCancel gets it on the
    // button, while back still calls onDismiss.
    val dismiss = onNegativeClick ?: onDismiss
    // Both flags must be true for confirm to be clickable.
    val canConfirm = enabled && confirmEnabled
    // Turning off the platform width lets the Surface's own width rules decide.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // On a wide window, the padding sits outside the white card, leaving 320 − 2×36 = 248 dp
        // of card.
        Surface(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .padding(horizontal = 36.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color.White
        ) {
            Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(modifier = Modifier.height(20.dp))
                Text(
                    text = title,
                    color = IosDialogTitle,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                // A blank body, including the "" default, drops both the spacer and the text.
                if (bodyText.isNotBlank()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = bodyText,
                        color = IosDialogBody,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
                Spacer(modifier = Modifier.height(20.dp))
                Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(IosDialogDivider))
                Row(modifier = Modifier.fillMaxWidth().height(48.dp)) {
                    // dismissText defaults to cancelText's value. So cancelText=null alone removes
                    // the cancel button and its divider, and confirm then takes the full row.
                    if (dismissText != null) {
                        Box(
                            modifier = Modifier.weight(1f).fillMaxHeight().clickable(onClick = cancel),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = dismissText, color = IosDialogBody, fontSize = 16.sp)
                        }
                        Box(modifier = Modifier.width(0.5.dp).fillMaxHeight().background(IosDialogDivider))
                    }
                    // Both buttons use weight(1f), so the row splits evenly; alone, confirm fills
                    // it.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().clickable(enabled = canConfirm, onClick = confirm),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = confirmLabel ?: confirmText,
                            color = if (canConfirm) (confirmTextColor ?: positiveColor ?: confirmColor) else IosDialogDisabled,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Palette private to this dialog.
 */
private val IosDialogTitle = Color(0xFF111827)
private val IosDialogBody = Color(0xFF6B7280)
private val IosDialogDivider = Color(0xFFE5E7EB)
private val IosDialogAccent = Color(0xFF3B82F6)
private val IosDialogDisabled = Color(0xFFD1D5DB)
