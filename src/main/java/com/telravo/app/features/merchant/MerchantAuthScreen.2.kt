package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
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

private const val SHOP_MERCHANT_AGREEMENT_NAME = "荟音商城商家入驻协议"

@Composable
fun LoginModeTabs(mode: MerchantLoginMode, onSelect: (MerchantLoginMode) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Both tabs take weight 1f, so they split the row width equally after the 10.dp gap.
        LoginModeTab("密码登录", mode == MerchantLoginMode.PASSWORD, { onSelect(MerchantLoginMode.PASSWORD) }, Modifier.weight(1f))
        LoginModeTab("验证码登录", mode == MerchantLoginMode.SMS, { onSelect(MerchantLoginMode.SMS) }, Modifier.weight(1f))
    }
}

@Composable
private fun LoginModeTab(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The active tab gets no click handler, so tapping the mode already shown never calls onSelect
    // again.
    Box(modifier.height(42.dp).background(if (active) ShopColors.accentSoft else ShopColors.cardBg, RoundedCornerShape(10.dp)).then(if (active) Modifier else Modifier.clickableNoRipple(onClick)), contentAlignment = Alignment.Center) {
        Text(text, color = if (active) ShopColors.accent else ShopColors.subText, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
fun SendCodeButton(enabled: Boolean, sending: Boolean, countdown: Int, onClick: () -> Unit) {
    // Sending outranks the countdown: with sending true and countdown 30 the label reads "发送中",
    // not "30s".
    val text = when { sending -> "发送中"; countdown > 0 -> "${countdown}s"; else -> "获取验证码" }
    // The button takes taps only when enabled, not sending, and the countdown is exactly 0, so a
    // running countdown blocks a second request.
    val clickable = enabled && countdown == 0 && !sending
    Box(Modifier.height(44.dp).width(98.dp).background(if (clickable) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(10.dp)).then(if (clickable) Modifier.clickableNoRipple(onClick) else Modifier), contentAlignment = Alignment.Center) {
        Text(text, color = if (clickable) ShopColors.accent else ShopColors.hintText, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
