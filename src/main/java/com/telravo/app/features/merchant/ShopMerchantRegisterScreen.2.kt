package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

@Composable
internal fun ShopRegisterSendCodeButton(
    enabled: Boolean,
    sending: Boolean,
    countdown: Int,
    onClick: () -> Unit
) {
    // Sending takes priority over the countdown, so the label reads "发送中" even while a countdown
    // is still running.
    val text = when {
        sending -> "发送中"
        countdown > 0 -> "${countdown}s"
        else -> "获取验证码"
    }
    // Clicks need countdown exactly zero; a negative countdown shows the prompt text but still
    // blocks clicks.
    val clickable = enabled && countdown == 0 && !sending
    // When not clickable, the click modifier is left out entirely and both colors switch to the
    // muted pair.
    Box(
        modifier = Modifier
            .size(width = 98.dp, height = 44.dp)
            .background(
                if (clickable) ShopColors.accentSoft else ShopColors.tagBg,
                RoundedCornerShape(10.dp)
            )
            .then(if (clickable) Modifier.clickableNoRipple(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = if (clickable) ShopColors.accent else ShopColors.hintText,
            maxLines = 1
        )
    }
}

private val SHOP_MERCHANT_AGREEMENT_NAME = "示例商城商家入驻协议"
private const val SHOP_MERCHANT_NAME_MIN = 2
private const val SHOP_MERCHANT_NAME_MAX = 64
private const val SHOP_MERCHANT_CODE_LENGTH = 6
private const val SHOP_MERCHANT_MOBILE_LENGTH = 11
private const val SHOP_MERCHANT_PASSWORD_MIN = 8
private const val SHOP_MERCHANT_PASSWORD_MAX = 16
