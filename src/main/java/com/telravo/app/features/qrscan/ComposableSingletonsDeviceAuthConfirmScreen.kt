/*
 * Holds two fixed composable lambdas, each drawing one Text inside a RowScope, such as a Material3
 * button's content slot; as object properties, each is created once and reused.
 */
package com.telravo.app.features.qrscan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 授权确认页按钮的文字内容.
 */
internal object ComposableSingletonsDeviceAuthConfirmScreen {
    val confirmAuthButtonText: @Composable RowScope.() -> Unit = { Text("确认授权") }

    val backButtonText: @Composable RowScope.() -> Unit = { Text("返回") }
}
