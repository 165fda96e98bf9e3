package com.telravo.app.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.features.bubblecircle.PostCard
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.profile.widgets.CircleFavoriteState

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.gallery
import io.github.rabehx.iconsax.outline.information
import io.github.rabehx.iconsax.outline.setting2

private const val TAB_ITEM_INDEX = 2
private const val WORKS_PER_ROW = 2

// ── 顶部 Tab 切换条 ──
@Composable
private fun FriendProfileTabs(
    tabs: List<FriendProfileTab>,
    selected: FriendProfileTab,
    onSelect: (FriendProfileTab) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppTheme.FriendProfile.cardBg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            val isSelected = tab == selected
            // Taps on the selected tab are ignored, so onSelect fires only on a real change. There
            // is no ripple because indication is null. The remembered interaction source is tied
            // to the tab's position in the loop.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { if (!isSelected) onSelect(tab) }
                    .padding(top = 12.dp, bottom = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tab.title,
                    color = if (isSelected) Color(0xFF111827) else Color(0xFF9CA3AF),
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                )
                // The spacer and underline are laid out for every tab. Unselected tabs paint the
                // bar transparent so all tabs keep the same height.
                Spacer(modifier = Modifier.height(5.dp))
                // 选中下划线
                Box(
                    modifier = Modifier
                        .width(20.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(if (isSelected) Color(0xFFE92817) else Color.Transparent),
                )
            }
        }
    }
}

// ── 空 / 加载 / 未获取内容 ──
@Composable
private fun FriendProfileTabLoading() {
    // Fixed vertical padding keeps the spinner area about as tall as a short list, limiting layout
    // jump when content arrives.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(26.dp),
            color = Color(0xFFE92817),
            strokeWidth = 2.dp,
        )
    }
}

/**
 * Shown when the list came back empty, which may mean nothing was posted or visibility hides it.
 */
@Composable
private fun FriendProfilePostsEmpty() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Iconsax.Outline.gallery,
            contentDescription = null,
            tint = Color(0xFFD1D5DB),
            modifier = Modifier.size(40.dp),
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "你暂时看不到 TA 的动态",
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "TA 可能还没发布，或设置了可见范围",
            color = Color(0xFFC4C8D0),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Generic empty state for tabs that have nothing to show.
 */
@Composable
private fun FriendProfileNoContent() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 40.dp, vertical = 48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "暂无内容",
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}

// ── 作品卡片：复用 PostCard（含更多菜单）──
@Composable
private fun FriendProfilePostCard(
    post: CirclePostItem,
    favoriteState: CircleFavoriteState,
    moreMenuOpen: Boolean,
    onToggleMoreMenu: () -> Unit,
    onDismissMoreMenu: () -> Unit,
    onOpenDetail: () -> Unit,
    onLike: () -> Unit,
    onShare: () -> Unit,
    onReport: () -> Unit,
    onGroupClick: () -> Unit,
    onDealClick: () -> Unit,
) {
    // The liked look comes from favoriteState keyed by post.id, and onFavorite toggles the same
    // state with the whole post.
    val liked = favoriteState.isFavorited(post.id)
    // Post taps, comment taps and image taps all lead to onOpenDetail. Image taps are only wired
    // for posts whose display type is IMAGE; other types pass null and get no image handler from
    // here.
    PostCard(
        item = post,
        onLike = onLike,
        onComment = onOpenDetail,
        onFavorite = { favoriteState.toggle(post) },
        onShare = onShare,
        isLiked = liked,
        onPostClick = onOpenDetail,
        onImageClick = if (displayType(post) == PostType.IMAGE) {
            { _: Int -> onOpenDetail() }
        } else null,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        showMoreMenu = moreMenuOpen,
        onMoreClick = onToggleMoreMenu,
        onDismissMoreMenu = onDismissMoreMenu,
        onReportClick = onReport,
        onGroupClick = onGroupClick,
        onDealClick = onDealClick,
    )
}

// 风险提示条
@Composable
private fun FriendProfileRiskTip(riskLevel: String) {
    // Only the exact string "高" gets the red style and the "reported by many" text. Every other
    // value, including an empty one, falls back to the amber warning.
    val isHigh = riskLevel == "高"
    val bg = if (isHigh) Color(0xFFFFF0F0) else Color(0xFFFFF8E1)
    val iconTint = if (isHigh) Color(0xFFE53935) else Color(0xFFF59E0B)
    val textColor = if (isHigh) Color(0xFFC62828) else Color(0xFFB45309)
    val text = if (isHigh) "该账号被多人举报，请注意核实身份" else "该账号存在安全风险，请注意核实身份"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.information,
            contentDescription = "风险提示",
            tint = iconTint,
            modifier = Modifier.size(14.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        // Single line with ellipsis so a narrow screen cannot push the tip taller.
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// ── 吸顶顶部栏：动态背景透明度平滑过渡 ──
@Composable
private fun FriendProfileStickyTopBar(
    alpha: Float,
    profile: FriendProfileUI,
    onBack: () -> Unit,
    onSettingsClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    showSettings: Boolean = true,
) {
    // 完全不透明后才响应点击
    val interactionEnabled = alpha >= 0.99f
    // Circle backdrop darkness runs the opposite way to the bar: 0.15 at alpha 0, 0 at alpha 1.
    // For example, alpha 0.6 gives 0.06.
    val circleBgAlpha = (1f - alpha) * 0.15f

    // Background comes before statusBarsPadding, so the fading white also covers the status bar
    // area, not just the 52dp row.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = alpha))
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 返回按钮：透明时为白色，滚动后渐变为深色
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = circleBgAlpha))
                    .then(if (interactionEnabled) Modifier.clickable { onBack() } else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // 深色随 alpha 渐变
                val iconColor =
                    if (alpha > 0.5f) Color(0xFF1F2937).copy(
                        alpha = (alpha - 0.5f) * 2f,
                    ) else Color.White.copy(alpha = 1f - alpha)
                // Tint switches at alpha 0.5. At or below it, white fades as 1 - alpha. Above it,
                // dark fades in as (alpha - 0.5) * 2, so 0.75 gives 0.5 and 1.0 gives full. At the
                // switch both colours are near transparent, so there is no visible jump.
                Icon(
                    imageVector = Iconsax.Outline.arrowLeft,
                    contentDescription = "返回",
                    tint = iconColor,
                    modifier = Modifier.size(20.dp),
                )
            }

            // 滚动后显示：圆形小头像
            Box(
                modifier = Modifier
                    .padding(start = 12.dp)
                    .size(32.dp)
                    .alpha(alpha)
                    .clip(CircleShape)
                    .background(Color(0xFFE5E7EB)),
                contentAlignment = Alignment.TopStart,
            ) {
                // With a blank URL no image is loaded and the grey circle shows instead.
                if (profile.faceURL.isNotBlank()) {
                    AsyncImage(
                        model = profile.faceURL,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(CircleShape),
                    )
                }
            }

            // 滚动后显示：VIP 昵称
            VipNicknameText(
                text = profile.showName,
                isVip = profile.isVip,
                vipType = profile.vipLevel,
                isPrettyNumber = profile.isPrettyNumber,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp)
                    .alpha(alpha),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )

            // 设置按钮
            if (showSettings) {
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .alpha(alpha)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = circleBgAlpha))
                        .then(if (interactionEnabled) Modifier.clickable { onSettingsClick() } else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    // Same two-phase tint as the back icon. Keep the two formulas identical or the
                    // icons will drift apart while scrolling.
                    val settingsIconColor =
                        if (alpha > 0.5f) Color(0xFF1F2937).copy(
                            alpha = (alpha - 0.5f) * 2f,
                        ) else Color.White.copy(alpha = 1f - alpha)
                    Icon(
                        imageVector = Iconsax.Outline.setting2,
                        contentDescription = "设置",
                        tint = settingsIconColor,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
        // 底部分割线
        if (alpha > 0.95f) {
            // The divider appears only above 0.95 and is not faded, so it snaps in at the end of
            // the transition.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .background(Color(0xFFF3F4F6)),
            )
        }
    }
}
