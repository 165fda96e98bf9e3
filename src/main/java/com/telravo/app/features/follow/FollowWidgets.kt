/*
 * Provides stateless pieces of a following / followers list screen: a two-tab top bar, a row per
 * user, an empty placeholder, a paging footer and an unfollow confirmation. None of them holds
 * state. The caller owns the selected tab, the list and the dialog's visibility, and receives
 * every action through lambdas. Index 0 consistently means the following list, in the top bar, in
 * the row's button logic and in the empty text.
 */
package com.telravo.app.features.follow

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

private val Ink = Color(0xFF1A1A1A)
private val Sub = Color(0xFF999999)
private val Accent = Color(0xFFFF2D55)
/**
 * A title's position in this list is the index passed to onTabSelected and compared against
 * selectedTab.
 */
private val FOLLOW_TABS = listOf("关注", "粉丝")

/** 顶栏：返回 + 关注 / 粉丝两个 Tab */
@Composable
internal fun FollowTopBar(selectedTab: Int, onBack: () -> Unit, onTabSelected: (Int) -> Unit) {
    // statusBarsPadding comes before height, so the bar is 48dp of content plus the status bar
    // inset, not 48dp in total.
    Row(Modifier.fillMaxWidth().statusBarsPadding().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", tint = Ink, modifier = Modifier.size(22.dp))
        }
        // This weighted row takes the space between the back button and the trailing spacer, so
        // the tabs are centred in it.
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center) {
            FOLLOW_TABS.forEachIndexed { index, title ->
                val selected = index == selectedTab
                Column(
                    Modifier.clickable { onTabSelected(index) }.padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(title, color = if (selected) Ink else Sub, fontSize = 16.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                    Spacer(Modifier.height(4.dp))
                    // The indicator is always laid out and only its colour changes. Switching tabs
                    // therefore never shifts the titles.
                    Box(Modifier.width(16.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected) Accent else Color.Transparent))
                }
            }
        }
        // The spacer balances the back button on the left, keeping the tab group centred across
        // the full width.
        Spacer(Modifier.width(48.dp))
    }
}

/** 关注 / 粉丝行：头像、昵称、简介与关注按钮 */
@Composable
internal fun FollowItemRow(item: FollowItemUI, onClick: () -> Unit, onFollow: () -> Unit, onUnfollow: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = item.portrait,
            contentDescription = item.nickname,
            modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFF3F4F6)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // trim removes the joining space when genderLabel is empty, so a bare nickname has no
            // trailing blank.
            Text("${item.nickname} ${item.genderLabel}".trim(), color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            // Falls back to formattedTime when intro is empty or only whitespace.
            Text(item.intro.ifBlank { item.formattedTime }, color = Sub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // 关注列表里的人都已关注；粉丝列表里互关的显示「互相关注」
        val following = item.tab == 0 || item.isMutual
        // The outline and the fill are exclusive: following rows get only a border, and the rest
        // get only the accent background.
        Box(
            Modifier.clip(RoundedCornerShape(14.dp))
                .then(if (following) Modifier.border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(14.dp)) else Modifier.background(Accent))
                .clickable { if (following) onUnfollow() else onFollow() }
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text(
                when { item.isMutual -> "互相关注"; following -> "已关注"; else -> "回关" },
                color = if (following) Sub else Color.White,
                fontSize = 13.sp,
            )
        }
    }
}

/** 空列表提示 */
@Composable
internal fun EmptyFollowState(pageIndex: Int) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // pageIndex 0 shows the following-list message; any other value shows the followers
        // message.
        Text(if (pageIndex == 0) "还没有关注任何人" else "还没有粉丝", color = Sub, fontSize = 14.sp)
    }
}

/** 列表底部「加载中」 */
@Composable
internal fun LoadingFooter() {
    // Shown as the last list item while the next page loads, with a 16dp padded area centring a
    // 20dp spinner.
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp, color = Sub)
    }
}

/** 取消关注确认 */
@Composable
internal fun UnfollowConfirmDialog(nickname: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // There is no title; the nickname is part of the message. onConfirm does not call onDismiss,
    // so the caller must hide the dialog itself after confirming.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text("确定不再关注「$nickname」吗？") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("不再关注", color = Accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = Sub) } },
    )
}
