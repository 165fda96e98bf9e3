/*
 * Supplies two composable lambdas: a back-arrow icon and a "保存" text label. The label's RowScope
 * receiver matches the content slot of a Material 3 Button. The icon has no receiver, so it fits a
 * plain icon slot. Both read their colors from SettingsTheme at composition time.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.core.theme.SettingsTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/**
 * Object properties are initialized once on first access, so recompositions get the same lambda
 * instances rather than new ones. Callers can therefore pass them repeatedly without creating new
 * lambdas.
 */
object `ComposableSingletons_BirthdayEditScreenKt` {
    /**
     * 生日编辑页顶部返回按钮图标。
     * 显示返回箭头(`Iconsax.Outline.ArrowLeft`)，颜色取自 SettingsTheme.TopBar.backIcon。
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon,
        )
    }

    /**
     * "保存"按钮文字。
     * 样式：SettingsTheme.Button.text 颜色，16sp SemiBold。
     * 点击逻辑由调用方的 Button 绑定，不在此处。
     */
    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "保存",
            color = SettingsTheme.Button.text,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
