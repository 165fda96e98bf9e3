package com.telravo.app.features.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.AppTheme

val ErrorRed = Color(0xFFC2334D)

@Composable
fun AccountTypeToggle(
    type: RegisterAccountType,
    onSelect: (RegisterAccountType) -> Unit
) {
    // The 18dp outer corners minus the 4dp padding give the 14dp corners of each item. Each item
    // is then 46 - 2 × 4 = 38dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(AppTheme.LoginV2.inputBackground)
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // With equal weights, the two items split the width left after the 4dp spacer evenly.
        // Tapping the item that is already selected still calls onSelect.
        AccountTypeItem(
            text = "手机号注册",
            isSelected = type == RegisterAccountType.PHONE,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(RegisterAccountType.PHONE) }
        )
        Spacer(modifier = Modifier.width(4.dp))
        AccountTypeItem(
            text = "邮箱注册",
            isSelected = type == RegisterAccountType.EMAIL,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(RegisterAccountType.EMAIL) }
        )
    }
}

@Composable
private fun AccountTypeItem(
    text: String,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clipping comes before background and clickable, so both the selected fill and the click
    // ripple keep the rounded corners.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isSelected) AppTheme.LoginV2.buttonBackground else Color.Transparent)
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = if (isSelected) AppTheme.LoginV2.buttonText else AppTheme.LoginV2.quickLink,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}

@Composable
fun SendCodeAction(
    isCountingDown: Boolean,
    countdownSeconds: Int,
    onSendCode: () -> Unit
) {
    // The 44dp minimum is set before the padding, so it bounds the whole action. While counting
    // down, clickable is disabled, so taps cannot call onSendCode again until the countdown ends.
    Box(
        modifier = Modifier
            .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
            .padding(horizontal = 14.dp)
            .clickable(enabled = !isCountingDown, onClick = { onSendCode() }),
        contentAlignment = Alignment.Center
    ) {
        // During a countdown this shows the remaining seconds with an "s" suffix, for example 42
        // becomes "42s".
        Text(
            text = if (isCountingDown) "${countdownSeconds}s" else "获取验证码",
            color = if (isCountingDown) AppTheme.LoginV2.inputPlaceholder else AppTheme.LoginV2.agreementLink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
