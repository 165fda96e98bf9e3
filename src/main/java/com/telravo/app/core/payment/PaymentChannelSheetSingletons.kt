package com.telravo.app.core.payment

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.wallet

/**
 * 可复用的 Composable 单例。
 */
object PaymentChannelSheetSingletons {

    /** 钱包图标。 */
    val icon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.wallet,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFE54D42)
        )
    }
}
