/*
 * Holds composable lambdas for button content, each drawing one Text in a RowScope; being object
 * vals, each lambda is created once and reused.
 */
package com.telravo.app.core.permission

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable button contents used by PermissionManager.android.kt.
 */
internal object ComposableSingletons_PermissionManager_androidKt {
    /**
     * This label and the not-now label take their style from the theme's labelLarge typography, so
     * they follow theme changes.
     */
    internal val allowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "允许",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
    }

    internal val notNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "暂不",
            color = Color(0xFF49454F),
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Sets size and weight directly instead of a theme style, so theme typography does not change
     * it.
     */
    internal val openSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "前往设置",
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = Color(0xFF6B7280),
            fontSize = 14.sp
        )
    }
}
