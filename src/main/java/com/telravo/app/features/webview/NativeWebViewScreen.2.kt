package com.telravo.app.features.webview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

// ============================================================
// 辅助组件 / Auxiliary Components
// ============================================================

/**
 * 顶部导航栏 / Top navigation bar with optional back button.
 */
@Composable
fun BrowserTopBar(title: String, onBack: (() -> Unit)?) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(WebViewTheme.topBarBg)
            .statusBarsPadding()
            .shadow(
                elevation = 2.dp,
                ambientColor = WebViewTheme.topBarShadow,
                spotColor = WebViewTheme.topBarShadow,
            )
            .height(48.dp)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (onBack != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(36.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Iconsax.Outline.ArrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = WebViewTheme.iconTint,
                )
            }
        }
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 48.dp),
            color = WebViewTheme.titleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// ============================================================
// 回调辅助 / Callback Helper
// ============================================================

/**
 * 构造 JS 回调派发语句 / Build the JS callback statement.
 */
fun buildCallbackJs(callbackId: String, resultJson: String): String {
    return """
(function(){
    try {
        window.dispatchEvent(new CustomEvent('paopao_bridge_callback', {
            detail: { callbackId: '$callbackId', result: ${resultJson.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")} }
        }));
    } catch(e) {
        console.error('[NativeBridge] callback dispatch failed:', e);
    }
})();
""".trimIndent()
}
