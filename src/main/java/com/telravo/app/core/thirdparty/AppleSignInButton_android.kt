/*
 * Android variant of NativeAppleSignInButton: it draws only an empty Box with the given modifier
 * and ignores onClick and enabled.
 */
package com.telravo.app.core.thirdparty

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun NativeAppleSignInButton(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
) {
    // Android 不显示 Apple Sign In 原生按钮
    Box(modifier = modifier)
}
