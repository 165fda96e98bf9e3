package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.CirclePostItem

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** 发布上限时长(毫秒)。 */
private const val PUBLISH_CEILING_MS = 12 * 60 * 1000L

/** NSFW 检测上限时长(毫秒)。 */
private const val NSFW_DETECT_CEILING_MS = 90 * 1000L

/** 品牌红 — 圈子主题色。 */
val BrandRed = Color(0xFFE92817)

/**
 * 圈子 tab 对应的 feed filter。
 * 没有对应 filter 的 tab 返回 null。
 */
fun circleFeedFilter(tab: Int): String? = when (tab) {
    0 -> "recommend"
    // Tab 1 has no case, so it returns null, as does any index other than 0, 2 or 3. Callers must
    // handle a null filter.
    2 -> "follow"
    3 -> "friends"
    else -> null
}

/**
 * 前端兜底过滤:只留 `audit_status == 1` 的帖子。
 */
internal fun List<CirclePostItem>.discoverVisiblePosts(): List<CirclePostItem> =
    filter { it.auditStatus == 1 }

/** 圈子功能占位页 — 圈子功能关闭时显示。 */
@Composable
fun CircleDisabledPlaceholder(onBack: () -> Unit) {
    // The back button comes before the centred column, so the column draws above it. This only
    // stays harmless while the column wraps its text and does not reach the top-left corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        // 返回键浮在左上角
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 16.dp, top = 8.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(Color(0xFFF1F5F9))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            // The 20dp icon is centred in the 36dp circle, leaving 8dp on each side. Screen
            // readers announce the content description for the button.
            Icon(
                Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF1E293B),
            )
        }
        // 居中文案
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This text is static. The back button is the only clickable element on this page.
            Text(
                "圈子功能已关闭",
                color = Color(0xFF9CA3AF),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
