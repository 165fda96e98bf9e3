/*
 * Renders the identity block at the top of a friend's profile page. It stacks three sections that
 * all read from the same FriendProfileUI: a top row with the avatar, name, ID and optional
 * follow/fan counts, an optional signature, and an optional row of grey chips. The loaded flag is
 * passed only to the top row, where it hides the ID line and the counts until loading is done. The
 * signature and chip sections each decide whether to render. When they have nothing to show, they
 * return before emitting their spacer, so an empty profile leaves no blank gaps.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.util.formatCount
import com.telravo.app.features.bubblecircle.avatarColorFromUserId
import com.telravo.app.features.profile.FriendProfileUI

/**
 * 个人主页头部身份区.
 *
 * 渲染:
 *  - 顶部一行: 左 52pt 头像 (+ 店主角标) + 昵称 + 荟音号;
 *    右 follow/fans 两个 StatItem (均尊重隐藏开关).
 *  - 签名 (若存在, 最多 3 行).
 *  - 实名 / 地区 / 性别年龄 chip 行.
 *
 * 公开 API:
 *  - [FriendProfileIdentityHeader].
 */


private val IDENTITY_AVATAR_SIZE: Dp = 52.dp
private val IDENTITY_AVATAR_GAP: Dp = 12.dp

/**
 * With a 1.5dp ring, the blue fill inside the badge is 18 - 2 × 1.5 = 15dp across.
 */
private val SHOP_OWNER_BADGE_SIZE: Dp = 18.dp
private val SHOP_OWNER_BADGE_RING: Dp = 1.5.dp

/** 店主角标蓝色. */
private val SHOP_OWNER_BADGE_BLUE: Color = Color(0xFF4FC3F7)

/** Chip 圆角 (4pt). */
private val META_CHIP_SHAPE = RoundedCornerShape(4.dp)

/**
 * 身份头部.
 *
 * @param profile UI 模型.
 * @param loaded 是否已加载完成 — 影响荟音号 / 关注粉丝的可见性判断.
 * @param modifier 外部传入 Modifier.
 */
@Composable
fun FriendProfileIdentityHeader(
    profile: FriendProfileUI,
    loaded: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the header always spans the full
    // available width, whatever modifier is passed in.
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        // The call order sets the vertical order, because each section adds its own top spacer and
        // expects a section above it.
        IdentityTopRow(ui = profile, loaded = loaded)
        IdentitySignature(ui = profile)
        IdentityMetaChips(ui = profile)
    }
}

/** 顶部行: 左 52pt 头像 + 昵称 + 荟音号, 右 follow/fans 两个 StatItem. */
@Composable
private fun IdentityTopRow(ui: FriendProfileUI, loaded: Boolean, modifier: Modifier = Modifier) {
    // SpaceBetween pushes the stats to the right edge. The weighted left side gets the width that
    // remains after the stats are measured, so a long nickname is ellipsized instead of pushing
    // the counts off screen.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // 左侧: 头像 + 昵称 + 荟音号
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IdentityAvatar(ui = ui)
            Spacer(Modifier.width(IDENTITY_AVATAR_GAP))
            // This weight gives the text column the width left beside the avatar and gap, which
            // lets maxLines = 1 ellipsize the name and the ID.
            Column(modifier = Modifier.weight(1f)) {
                // 昵称第一行 (带 VIP / 漂亮号样式), 荟音号第二行, "荟音号: " 前缀为 body 色
                com.telravo.app.core.ui.VipNicknameText(
                    text = ui.showName,
                    isVip = ui.isVip,
                    vipLevel = ui.vipLevel,
                    isPrettyNumber = ui.isPrettyNumber,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = AppTheme.FriendProfile.Text.primary,
                )
                // The ID line is shown only once loading is done and allowCard is true. A blank
                // displayId is shown as "--" instead of an empty label.
                if (loaded && ui.allowCard) {
                    Spacer(Modifier.height(5.dp))
                    com.telravo.app.core.ui.PrettyNumberLabelText(
                        prefix = "荟音号: ",
                        number = ui.displayId.ifBlank { "--" },
                        isPrettyNumber = ui.isPrettyNumber,
                        normalColor = AppTheme.FriendProfile.Text.body,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }

        // 右侧: 关注 + 粉丝
        val showFollow = loaded && !ui.followListHidden
        // The counts are hidden while loading, and each count is also hidden when its list is
        // marked hidden.
        val showFans = loaded && !ui.fansListHidden
        // When neither count is shown, the 12dp spacer is skipped too, so the left side reaches
        // the row's right edge.
        if (showFollow || showFans) {
            Spacer(Modifier.width(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Following always comes before fans when both are shown.
                if (showFollow) StatItem(value = formatCount(ui.followingCount), label = "关注")
                if (showFans) StatItem(value = formatCount(ui.fanCount), label = "粉丝")
            }
        }
    }
}

// MARK: - Signature (单段签名行)

/** 签名行: "签名: 内容" (无签名时整段不渲染). */
@Composable
private fun IdentitySignature(ui: FriendProfileUI) {
    // A signature that is empty or only whitespace renders nothing, not even the spacer.
    if (ui.signature.isBlank()) return
    Spacer(Modifier.height(6.dp))
    Text(
        text = "签名：${ui.signature}",
        color = AppTheme.FriendProfile.Text.body,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 3,
    )
}

// MARK: - Composables: Identity avatar

/** 52pt 圆形头像 + 蓝点角标 (店主). */
@Composable
private fun IdentityAvatar(ui: FriendProfileUI) {
    // The outer box has a fixed size and no clip, so the badge can sit in the bottom-end corner on
    // top of the round avatar without being cut by the circle.
    Box(modifier = Modifier.size(IDENTITY_AVATAR_SIZE)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(avatarColorFromUserId(ui.userID))),
            contentAlignment = Alignment.Center,
        ) {
            if (ui.faceURL.isNotBlank()) {
                AsyncImage(
                    model = ui.faceURL,
                    contentDescription = ui.showName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // If showName is empty, or its first character is whitespace, ifBlank turns the
                // result into "?".
                val placeholderChar = ui.showName.take(1).ifBlank { "?" }
                Text(
                    text = placeholderChar,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The badge is declared after the avatar, so it is drawn on top of it.
        if (ui.isShopOwner) {
            // 店主角标: 18pt 蓝底 + 1.5pt 白圈 + 中央白色 "V" (fontSize 10 bold)
            ShopOwnerBadge(Modifier.align(Alignment.BottomEnd))
        }
    }
}

/**
 * 店主蓝V角标 — 18pt 蓝底 + 1.5pt 白色外圈 + 中央白色 "V" (fontSize 10 bold).
 */
@Composable
private fun ShopOwnerBadge(modifier: Modifier = Modifier) {
    // Modifier order makes the ring. White is painted at 18dp, the padding shrinks the area by
    // 1.5dp on each side, and blue is painted on the 15dp that remains.
    Box(
        modifier = modifier
            .size(SHOP_OWNER_BADGE_SIZE)
            .background(color = Color.White, shape = CircleShape)
            .padding(SHOP_OWNER_BADGE_RING)
            .background(color = SHOP_OWNER_BADGE_BLUE, shape = CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "V",
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            // lineHeight 锁 10sp = fontSize
            lineHeight = 10.sp,
        )
    }
}

// MARK: - Composables: Meta chips

/** 灰色小 chip: 一行 [auth 文 ] + [地区 ] + [性别年龄]; 全部为空时不渲染. */
@Composable
private fun IdentityMetaChips(ui: FriendProfileUI) {
    // "1" means verified and "2" means under review. An empty string produces no chip, and any
    // other value, including unknown codes, shows as unverified.
    val authLabel = when (ui.auth) {
        "1" -> "已实名"
        "2" -> "审核中"
        "" -> null
        else -> "未实名"
    }
    // The region and gender/age helpers return null when a chip should be left out. Their results
    // feed the all-null check below.
    val regionLabel = com.telravo.app.core.util.regionLabelOrNull(
        ipRegion = ui.ipRegion, province = ui.province, city = ui.city, regionManual = ui.regionManual,
    )
    val genderAgeLabel = com.telravo.app.core.util.genderAgeLabelOrNull(
        gender = ui.genderCode, birthday = ui.birthday,
    )
    // When all three labels are null, nothing renders, not even the spacer.
    if (authLabel == null && regionLabel == null && genderAgeLabel == null) return
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Chips always appear in the order auth, region, then gender/age, and skipped chips leave
        // no gap.
        if (authLabel != null) MetaChip(text = authLabel)
        if (regionLabel != null) MetaChip(text = regionLabel)
        if (genderAgeLabel != null) MetaChip(text = genderAgeLabel)
    }
}

@Composable
private fun MetaChip(text: String) {
    // Clipping before the background rounds the tag's corners. Padding after the background keeps
    // the text inset inside the coloured area.
    Box(
        modifier = Modifier
            .clip(META_CHIP_SHAPE)
            .background(AppTheme.FriendProfile.Tag.background)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    ) {
        // 单行, 超长省略
        Text(
            text = text,
            color = AppTheme.FriendProfile.Tag.text,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

// MARK: - Composables: Stat item

/** 单条统计项: 数字 + 标签, 居中对齐. */
@Composable
private fun StatItem(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = AppTheme.FriendProfile.Text.statNumber,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        // The value and the label sit 2dp apart. The column centres both, so a short label lines
        // up under a wide number such as a formatted count.
        Spacer(Modifier.height(2.dp))
        Text(
            text = label,
            color = AppTheme.FriendProfile.Text.statLabel,
            fontSize = 11.sp,
        )
    }
}
