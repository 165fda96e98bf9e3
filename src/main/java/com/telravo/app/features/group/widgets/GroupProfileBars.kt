package com.telravo.app.features.group.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.AppTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.More

/** 群资料页顶栏：返回 + 标题 + 群聊设置 */
@Composable
fun GroupProfileTopBar(onBackClick: () -> Unit, onChatSettingsClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(AppTheme.GroupProfile.topBarBg).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) {
                Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", tint = AppTheme.GroupProfile.topBarIconTint, modifier = Modifier.size(22.dp))
            }
            Text(
                "群资料",
                modifier = Modifier.weight(1f),
                color = AppTheme.GroupProfile.topBarTitle,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            IconButton(onClick = onChatSettingsClick) {
                Icon(Iconsax.Outline.More, contentDescription = "群聊设置", tint = AppTheme.GroupProfile.topBarIconTint, modifier = Modifier.size(22.dp))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.GroupProfile.topBarBorder))
    }
}

/**
 * 群资料页底栏按钮：已入群为「进入群聊」，否则「申请加入」；
 * 申请中或已申请时不可点。
 */
@Composable
fun GroupProfileActionBar(isJoined: Boolean, isApplying: Boolean, hasApplied: Boolean, onActionClick: () -> Unit) {
    val enabled = isJoined || (!isApplying && !hasApplied)
    val text = when {
        isJoined -> "进入群聊"
        isApplying -> "申请中…"
        hasApplied -> "已申请，等待审核"
        else -> "申请加入"
    }
    Column(Modifier.fillMaxWidth().background(AppTheme.GroupProfile.bottomBarBg).navigationBarsPadding()) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(AppTheme.GroupProfile.bottomBarBorder))
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (enabled) Color(0xFF3B82F6) else Color(0xFFBFDBFE))
                .clickable(enabled = enabled, onClick = onActionClick)
                .padding(vertical = 13.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
