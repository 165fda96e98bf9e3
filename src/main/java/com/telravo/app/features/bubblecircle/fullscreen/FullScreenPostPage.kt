/*
 * Lays everything out in one black Box. The media layer comes first, then the bottom-left info
 * column, then the right rail, and last the reader overlay, so later layers draw on top. Which
 * media layer fills the page depends on displayType(). Apart from the pager position and the
 * reader's scroll position, the page holds no state. isSettled, isVisible, isReading and the
 * post's flags all come from the caller, which must pass an updated post for like or follow
 * changes to show.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.BrandRed
import com.telravo.app.features.bubblecircle.CirclePostViewTimer
import com.telravo.app.features.bubblecircle.CircleDealCard
import com.telravo.app.features.bubblecircle.CircleGoodsCard
import com.telravo.app.features.bubblecircle.CircleRelationCard
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.bubblecircle.formatRelativeTime
import com.telravo.app.features.chat.preview.VideoPlayerView
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.flash
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.MessageText
import io.github.rabehx.iconsax.outline.Send2
import io.github.rabehx.iconsax.outline.Star1

/**
 * 全屏帖流的一页：视频帖铺满播放（仅落定且可见时播放），图片帖横向翻图，文字帖居中显示并可打开阅读页；
 * 左下作者 / 正文 / 关联卡，右侧点赞、评论、收藏、分享、助力。
 */
@Composable
fun FullScreenPostPage(
    post: CirclePostItem,
    isSettled: Boolean,
    isVisible: Boolean,
    currentUserId: String,
    isFavorited: Boolean,
    onLike: () -> Unit,
    onOpenComments: () -> Unit,
    onOpenDetail: () -> Unit,
    isReading: Boolean,
    onOpenReader: () -> Unit,
    onCloseReader: () -> Unit,
    onFavorite: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onFollow: (() -> Unit)? = null,
    onUserClick: (() -> Unit)? = null,
    onGroupClick: (() -> Unit)? = null,
    onBoost: (() -> Unit)? = null,
    onDealClick: (() -> Unit)? = null,
) {
    // 落定且可见满 5 秒记一次浏览（视频以播放中计）
    CirclePostViewTimer(post.id, eligible = isSettled && isVisible, isVideo = post.displayType() == PostType.VIDEO)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        when (post.displayType()) {
            PostType.VIDEO -> {
                // The video source falls back to the first entry of videos when videoUrl is blank.
                val url = post.videoUrl.ifBlank { post.videos.firstOrNull().orEmpty() }
                // The player is composed only while the page is settled and visible, so swiping
                // away removes it and the poster shows instead. A post with no URL never gets a
                // player.
                if (isSettled && isVisible && url.isNotBlank()) {
                    VideoPlayerView(source = url, modifier = Modifier.fillMaxSize(), autoPlay = true, loop = true, onClick = onOpenDetail)
                } else {
                    // The poster falls back to the first image; with neither, the page stays
                    // black.
                    val poster = post.posterUrl.ifBlank { post.images.firstOrNull().orEmpty() }
                    if (poster.isNotBlank()) AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                }
            }
            PostType.IMAGE -> {
                // The page count is read from the image list; each page fills the screen and opens
                // the detail on tap.
                val pager = rememberPagerState { post.images.size }
                HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { i ->
                    AsyncImage(
                        model = post.images[i],
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize().clickable(onClick = onOpenDetail),
                    )
                }
                // The counter shows a 1-based position, and only for more than one image: the
                // third of five reads 3/5.
                if (post.images.size > 1) {
                    Text(
                        "${pager.currentPage + 1}/${post.images.size}",
                        color = Color.White,
                        fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(top = 56.dp, end = 16.dp)
                            .clip(RoundedCornerShape(10.dp)).background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
            // Text posts show at most 10 centered lines; a tap opens the reader with the full
            // text.
            PostType.TEXT -> Text(
                post.content,
                color = Color.White,
                fontSize = 20.sp,
                lineHeight = 30.sp,
                maxLines = 10,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 32.dp).clickable(onClick = onOpenReader),
            )
        }

        // 左下：作者、正文、关联卡
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(start = 16.dp, end = 84.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Falls back to the raw userId when the nickname is blank.
            Text(
                "@" + post.user.nickname.ifBlank { post.userId },
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = if (onUserClick != null) Modifier.clickable(onClick = onUserClick) else Modifier,
            )
            // Text posts already show their body in the center, so the caption is skipped for
            // them.
            if (post.displayType() != PostType.TEXT && post.content.isNotBlank()) {
                Text(post.content, color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.clickable(onClick = onOpenReader))
            }
            Text(formatRelativeTime(post.createTime), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            // Up to three linked cards can stack here. The deal card gets a no-op when onDealClick
            // is null, and the goods card has no click.
            post.relation?.group?.let { CircleRelationCard(title = it.groupName, cover = it.portrait, priceText = null, onClick = onGroupClick, dark = true) }
            post.relation?.deal?.let { CircleDealCard(it, onClick = onDealClick ?: {}, dark = true) }
            post.relation?.goods?.let { CircleGoodsCard(it, dark = true) }
        }

        // 右侧操作栏
        Column(
            Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The follow badge overlaps the lower edge of the avatar. Its 40dp top padding plus
            // its 20dp size make the box taller than the 48dp avatar, and both align to the
            // bottom.
            Box(contentAlignment = Alignment.BottomCenter) {
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))
                        .then(if (onUserClick != null) Modifier.clickable(onClick = onUserClick) else Modifier),
                ) {
                    if (post.user.portrait.isNotBlank()) AsyncImage(model = post.user.portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                }
                // The badge shows only when a callback is given, for an author who is not yet
                // followed and isn't the current user.
                if (onFollow != null && !post.isFollowed && post.userId != currentUserId) {
                    Text("+", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 40.dp).size(20.dp).clip(CircleShape).background(BrandRed).clickable(onClick = onFollow).padding(start = 6.dp))
                }
            }
            // Like and comments always show, and the like color comes from post.isLiked alone.
            RailAction(Iconsax.Outline.Heart, post.likeCount.toString(), if (post.isLiked) BrandRed else Color.White, onLike)
            RailAction(Iconsax.Outline.MessageText, post.commentCount.toString(), Color.White, onOpenComments)
            // Favorite, share and boost appear only when their callbacks are passed.
            onFavorite?.let { RailAction(Iconsax.Outline.Star1, if (isFavorited) "已收藏" else "收藏", if (isFavorited) Color(0xFFF59E0B) else Color.White, it) }
            onShare?.let { RailAction(Iconsax.Outline.Send2, "分享", Color.White, it) }
            onBoost?.let { RailAction(Iconsax.Outline.flash, "助力", Color.White, it) }
        }

        // 文字阅读页：全文可滚动，点击任意处关闭
        if (isReading) {
            // Drawn last in the Box, so it covers the media, the info column and the rail.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.9f)).clickable(onClick = onCloseReader)) {
                Text(
                    post.content,
                    color = Color.White,
                    fontSize = 17.sp,
                    lineHeight = 28.sp,
                    modifier = Modifier.statusBarsPadding().padding(24.dp).verticalScroll(rememberScrollState()),
                )
            }
        }
    }
}

/**
 * Unlike the card's action buttons, this is always drawn. The label stays white, and only the icon
 * takes the tint.
 */
@Composable
private fun RailAction(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick)) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(32.dp))
        Spacer(Modifier.height(4.dp))
        Text(label, color = Color.White, fontSize = 12.sp)
    }
}
