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
import io.github.rabehx.iconsax.outline.TickCircle

import kotlinx.coroutines.delay

private val WalletBlue = Color(0xFF5B9CF6)

private val WalletBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)

private val ErrorRed = Color(0xFFEF4444)
private val SuccessGreen = Color(0xFF22C55E)

private val DotEmpty = Color(0xFFE5E7EB)
private val DotFilled = WalletBlue

private val TextPrimary = Color(0xFF1F2937)
private val TextTertiary = Color(0xFF9CA3AF)

/**
 * Sets both the number of dots drawn and the length at which focus moves to the next field.
 */
private const val PASSWORD_LENGTH = 6

@Composable
private fun TopBar() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 4.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
            }
            Text(
                text = "修改支付密码",
                color = SettingsTheme.Text.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun PasswordField(
    digits: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    focusNext: () -> Unit,
) {
    // Set only by the hidden text field's focus callback, so the box styling follows the real
    // input focus.
    var isFocused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val borderColor = if (isFocused) WalletBlue else Color(0xFFE5E7EB)
    val backgroundColor = if (isFocused) Color(0xFFF0F5FF) else Color.White

    val interactionSource = remember { MutableInteractionSource() }
    // The visible box holds no input itself. A tap is forwarded to the hidden field's focus
    // requester, and indication is null so no ripple appears.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(
                width = if (isFocused) 2.dp else 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(12.dp),
            )
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { focusRequester.requestFocus() },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder shows only while nothing is typed. After that, six dots appear, and the
        // first digits.length of them are filled.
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
                // Always draws PASSWORD_LENGTH dots. Characters past that count add no dots, so
                // every dot is filled.
                repeat(PASSWORD_LENGTH) { idx ->
                    val filled = idx < digits.length
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (filled) DotFilled else DotEmpty),
                    )
                }
            }
        }
    }

    // Invisible input that receives the keystrokes; the dots above render its value.
    BasicTextField(
        value = digits,
        onValueChange = { raw ->
            onValueChange(raw)
            if (raw.length == PASSWORD_LENGTH) focusNext()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .registerImeTapRegion(),
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
        ),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField -> innerTextField() },
    )

    // Keyed on Unit, so focus is requested once when the field enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
private fun SuccessBanner(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SuccessGreen.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.TickCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SuccessGreen,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = message,
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Shakes by snapping the offset through a decaying left-right sequence, 30 ms per step, so the
 * eight steps take about 240 ms. The last step is 0, which leaves the offset back at rest.
 */
private suspend fun triggerShake(offset: Animatable<Float, *>) {
    // Snapping instead of animating keeps each step exact and the timing fixed by the delays
    // alone.
    val steps = listOf(0f, -12f, 10f, -8f, 6f, -4f, 2f, 0f)
    for (value in steps) {
        offset.snapTo(value)
        delay(30)
    }
}
