/*
 * Renders the chat input bar for a system-account conversation and hands all state outward. The
 * caller owns the TextFieldValue, receives each edit through onInputChanged, and decides what
 * onSend and onCameraClick do. The disabled flag switches the whole row between an editable field
 * with camera and send controls and a read-only hint. A camera tap runs a permission chain in a
 * coroutine before calling onCameraClick, while the send button and the keyboard's Send action
 * both call onSend. The send button's look and clickability come from one canSend value that is
 * recomputed on each recomposition.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.registerImeTapRegion

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.camera
import io.github.rabehx.iconsax.outline.send2

import kotlinx.coroutines.launch

/**
 * 系统账号消息页输入栏
 * - 普通状态：左侧拍照按钮 + 输入框 + 发送按钮（文本非空时可点）
 * - 禁言状态：隐藏拍照按钮，输入框换成禁言提示
 */
@Composable
fun SystemAccountInputBar(
    inputText: TextFieldValue,
    onInputChanged: (TextFieldValue) -> Unit,
    onSend: () -> Unit,
    onCameraClick: () -> Unit,
    disabled: Boolean = false,
    disabledHint: String = "",
) {
    // The scope is remembered with the composition, so a permission request still pending when the
    // bar leaves the screen is cancelled and onCameraClick is not called.
    val scope = rememberCoroutineScope()

    // navigationBarsPadding keeps the bar clear of the system navigation bar before the inner 12
    // dp horizontal and 10 dp vertical padding is applied.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ChatTheme.InputBar.background)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 拍照按钮
        if (!disabled) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable {
                        // 拍照需要相机权限，再叠加相册权限
                        scope.launch {
                            // Permissions are awaited one at a time in this order, and the photo
                            // library is asked for only after the camera is granted.
                            val cameraGranted = PermissionManager.request(PermissionType.CAMERA)
                            if (!cameraGranted) {
                                // On a denial, the settings dialog is shown for the permission
                                // that failed and the coroutine returns, so onCameraClick is
                                // skipped.
                                PermissionManager.showDeniedSettingsDialog(PermissionType.CAMERA)
                                return@launch
                            }
                            val photoGranted = PermissionManager.request(PermissionType.PHOTO_LIBRARY)
                            if (!photoGranted) {
                                PermissionManager.showDeniedSettingsDialog(PermissionType.PHOTO_LIBRARY)
                                return@launch
                            }
                            // This is reached only when both permissions are granted.
                            onCameraClick()
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.camera,
                    contentDescription = "拍照",
                    modifier = Modifier.size(22.dp),
                    tint = ChatTheme.InputBar.iconTint,
                )
            }
            // The spacer sits inside the if, so the muted layout drops the gap together with the
            // camera button and the field starts at the row's left padding.
            Spacer(modifier = Modifier.width(8.dp))
        }

        // 输入框或禁言提示
        val fieldBg = if (disabled) Color(0xFFF3F4F6) else ChatTheme.InputBar.fieldBg
        // The muted state uses fixed colors for the field background and border rather than
        // ChatTheme values.
        val fieldBorder = if (disabled) Color(0xFFE5E7EB) else ChatTheme.InputBar.fieldBorder
        // weight(1f) makes the field take all the width left over after the camera button, the
        // spacers and the 44 dp send button.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(fieldBg)
                .border(0.5.dp, fieldBorder, RoundedCornerShape(20.dp))
                .padding(horizontal = 16.dp, vertical = 0.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (disabled) {
                // An empty or blank hint falls back to the default muted text. Up to two lines are
                // shown before ellipsis, inside a box fixed at 40 dp tall.
                Text(
                    text = if (disabledHint.isBlank()) "禁言中..." else disabledHint,
                    color = Color(0xFF9CA3AF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            } else {
                // The placeholder checks isEmpty, not isBlank, so input of only spaces hides it
                // while canSend stays false.
                if (inputText.text.isEmpty()) {
                    // The placeholder is drawn under the text field in the same CenterStart box,
                    // so it reads as the field's own hint.
                    Text(
                        text = "请输入消息...",
                        color = ChatTheme.InputBar.fieldPlaceholder,
                        fontSize = 14.sp,
                    )
                }
                // The field is composed only when not muted, so the keyboard cannot open or send
                // in that state. Its Send action calls onSend directly, without the canSend check
                // that the button applies.
                BasicTextField(
                    value = inputText,
                    onValueChange = onInputChanged,
                    modifier = Modifier
                        .fillMaxWidth()
                        .registerImeTapRegion(),
                    textStyle = TextStyle(
                        color = ChatTheme.InputBar.fieldText,
                        fontSize = 14.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() }),
                    singleLine = true,
                    cursorBrush = SolidColor(ChatTheme.InputBar.fieldText),
                )
            }
        }

        // This spacer is kept in both states because the send button stays visible.
        Spacer(modifier = Modifier.width(8.dp))

        // 发送按钮（禁言时保留视觉占位，点击无效）
        val canSend = !disabled && inputText.text.isNotBlank()
        // For example, text "hi" with disabled false gives canSend true. Text "  " or disabled
        // true gives false, which greys the button and turns its click into a no-op, though the
        // button still receives taps.
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(
                    color = if (canSend) Color(0xFF6366F1) else Color(0xFFE5E7EB),
                )
                .clickable { if (canSend) onSend() },
            contentAlignment = Alignment.Center,
        ) {
            // The tint follows canSend along with the background, so the icon and the circle
            // change state together.
            Icon(
                imageVector = Iconsax.Outline.send2,
                contentDescription = "发送",
                modifier = Modifier.size(20.dp),
                tint = if (canSend) Color.White else Color(0xFF9CA3AF),
            )
        }
    }
}
