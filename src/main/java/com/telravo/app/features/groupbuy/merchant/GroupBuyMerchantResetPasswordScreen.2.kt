package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import kotlinx.coroutines.flow.StateFlow

@Composable
private fun ResetSendCodeButton(
    enabled: Boolean,
    sending: Boolean,
    countdown: StateFlow<Int>,
    onClick: () -> Unit,
) {
    // Each countdown tick recomposes the button to refresh the label.
    val seconds by countdown.collectAsState()
    // Sending outranks the countdown, so remaining seconds are hidden while a send is in flight.
    val label = when {
        sending -> "发送中"
        seconds > 0 -> "${seconds}s"
        else -> "获取验证码"
    }
    // Clicks need exactly zero seconds left, so a negative countdown shows the idle label yet
    // stays disabled.
    val canClick = enabled && !sending && seconds == 0
    // When disabled, no click modifier is attached, so taps do nothing.
    Box(
        Modifier.height(44.dp).width(98.dp)
            .background(
                if (canClick) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(10.dp),
            )
            .then(if (canClick) Modifier.groupBuyClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (canClick) GroupBuyColors.accent else GroupBuyColors.hintText,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}
