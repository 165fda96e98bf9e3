package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.registerImeTapRegion

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.sms
import io.github.rabehx.iconsax.outline.tickCircle

import kotlinx.coroutines.delay

/** Number of digits in the payment password. */
private const val PASSWORD_LENGTH = 6

private val WalletBlue = Color(0xFF5B9CF6)
private val WalletBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)
private val ErrorRed = Color(0xFFEF4444)
private val SuccessGreen = Color(0xFF22C55E)
private val DotEmpty = Color(0xFFE5E7EB)
/**
 * This is the same colour as the focused border and the code-field cursor.
 */
private val DotFilled = WalletBlue
private val TextPrimary = Color(0xFF1F2937)
private val TextSecondary = Color(0xFF6B7280)
private val TextTertiary = Color(0xFF9CA3AF)

/** Titled top bar that matches the payment-password pages. */
@Composable
private fun TopBar() {
    // statusBarsPadding comes before background, so the white fill starts below the status bar
    // inset rather than under it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = { AppNavigator.pop() },
                modifier = Modifier.size(40.dp),
            ) {
            }
            Text(
                text = "找回支付密码",
                color = SettingsTheme.Text.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Hint explaining where the verification code is sent. */
@Composable
private fun DeliveryHint(channel: PayPassChannel, account: PayPassAccount) {
    val text = when {
        // A missing channel takes priority over the selected channel, so no masked target is shown
        // when the account has neither binding.
        !account.hasAnyChannel -> "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
        // Any channel other than EMAIL falls through to the SMS target.
        channel == PayPassChannel.EMAIL ->
            "验证码将发送至邮箱 ${account.maskedTargetOf(PayPassChannel.EMAIL)}"
        else ->
            "验证码将发送至手机号 ${account.maskedTargetOf(PayPassChannel.SMS)}"
    }
    // This uses the same condition as the first branch, and it turns both the icon and the text
    // red.
    val isError = !account.hasAnyChannel
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.sms,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (isError) ErrorRed else TextTertiary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = if (isError) ErrorRed else TextSecondary,
            fontSize = 13.sp,
        )
    }
}

/** The "验证码 + 获取验证码" row: code input with a send-code button. */
@Composable
private fun SmsCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    isSending: Boolean,
    onSendCode: () -> Unit,
    placeholder: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Code Input
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder sits under the text field with the same 14dp horizontal padding, so
            // it lines up with the typed code.
            if (code.isEmpty()) {
                Text(
                    placeholder,
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = TextTertiary,
                    fontSize = 14.sp,
                )
            }
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .registerImeTapRegion(),
                textStyle = TextStyle(
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 6.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                singleLine = true,
                cursorBrush = SolidColor(WalletBlue),
            )
        }
        Spacer(Modifier.width(12.dp))

        // Send Code Button
        val isEnabled = countdown == 0 && !isSending
        // The tap is accepted only when countdown is 0 and no send is in progress.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (countdown <= 0 && !isSending) Modifier.background(WalletBlueGradient)
                    else Modifier.background(Color(0xFFF3F4F6))
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = isEnabled,
                ) { onSendCode() },
            contentAlignment = Alignment.Center,
        ) {
            // While sending, a spinner replaces the label and the tap is disabled through
            // isEnabled.
            if (isSending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = WalletBlue,
                    strokeWidth = 2.dp,
                )
            } else {
                // A countdown of 45 shows "45s". At zero the label goes back to the send prompt.
                Text(
                    text = if (countdown > 0) "${countdown}s" else "获取验证码",
                    color = if (countdown > 0) TextTertiary else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Custom 6-digit PIN input — a box of digit dots backed by a hidden BasicTextField.
 * Auto-focuses on appearance. Calls [focusNext] when length reaches 6.
 */
@Composable
private fun PasswordField(
    digits: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    focusNext: () -> Unit,
) {
    // This is set only by the hidden field's onFocusChanged, and it drives the border width,
    // border colour and background of the visual box.
    var isRowFocused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }

    val borderColor = if (isRowFocused) WalletBlue else Color(0xFFE5E7EB)
    val borderWidth = if (isRowFocused) 2.dp else 1.dp
    val bgColor = if (isRowFocused) Color(0xFFF0F5FF) else Color.White
    // This is remembered so the same source survives recomposition. With indication = null the tap
    // shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // Visual layer
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .background(bgColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                // The visible box is not an input itself. Tapping it moves focus to the hidden 1dp
                // text field that actually receives the IME digits.
                focusRequester.requestFocus()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder replaces the dot row entirely while nothing has been typed.
        if (digits.isEmpty()) {
            Text(
                text = placeholder,
                color = TextTertiary,
                fontSize = 14.sp,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This always draws PASSWORD_LENGTH dots and fills the first digits.length of
                // them. For example, "123" gives three filled and three empty dots.
                repeat(PASSWORD_LENGTH) { index ->
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (index < digits.length) DotFilled else DotEmpty),
                    )
                }
            }
        }
    }

    // Hidden IME input — 1dp tall, with transparent text and cursor
    BasicTextField(
        value = digits,
        onValueChange = { value ->
            onValueChange(value)
            if (value.length == PASSWORD_LENGTH) focusNext()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isRowFocused = it.isFocused }
            .registerImeTapRegion(),
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField -> innerTextField() },
    )

    // Auto-focus on first composition
    LaunchedEffect(Unit) {
        // The Unit key runs this once when the field enters composition, not on every
        // recomposition, so the keyboard opens as soon as the field appears.
        focusRequester.requestFocus()
    }
}

/** Success banner shown after a successful reset. */
@Composable
private fun SuccessBanner(message: String) {
    // clip comes before background so the tint follows the rounded corners. Padding comes after it
    // so the tint also covers the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SuccessGreen.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.tickCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SuccessGreen,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = message,
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** Horizontal shake: snaps through a decaying ±12 offset sequence, 30ms per step. */
private suspend fun triggerShake(offset: Animatable<Float, *>) {
    // Each step snaps and holds for 30ms, so the eight steps take about 240ms. Magnitudes shrink
    // 12, 10, 8, 6, 4, 2, and the list ends on 0 so the offset returns to rest.
    val steps = listOf(0f, -12f, 10f, -8f, 6f, -4f, 2f, 0f)
    for (target in steps) {
        // snapTo jumps with no interpolation, and the whole sequence suspends the calling
        // coroutine until it finishes.
        offset.snapTo(target)
        delay(30)
    }
}
