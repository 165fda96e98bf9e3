/*
 * Renders one circle post as a white rounded card: an author header with a follow button and
 * overflow menu, the text body, either a video cover or an image grid, linked group and deal
 * cards, and a bottom action row. Many parameters are alternative names for the same action. Each
 * action resolves to the first non-null of its names through ?:, and any element whose callback
 * stays null is not drawn. The card holds no state of its own: menu expansion, like and favorite
 * state all come in as parameters, so the caller must update them after a callback fires.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Heart
import io.github.rabehx.iconsax.outline.MessageText
import io.github.rabehx.iconsax.outline.More
import io.github.rabehx.iconsax.outline.Play
import io.github.rabehx.iconsax.outline.Send2
import io.github.rabehx.iconsax.outline.Star1

/**
 * 圈子帖子卡片（列表 / 详情共用）：作者行 + 更多菜单、正文、图片九宫格或视频封面、
 * 关联的群 / 团购卡、底部点赞 / 评论 / 收藏 / 转发。
 *
 * 各入口沿用各自的回调名（post/item、onLike/onLikeClick …），未传的操作不显示。
 */
@Composable
fun PostCard(
    post: CirclePostItem? = null,
    item: CirclePostItem? = null,
    modifier: Modifier = Modifier,
    onLike: (() -> Unit)? = null,
    onLikeClick: (() -> Unit)? = null,
    onComment: (() -> Unit)? = null,
    onCommentClick: (() -> Unit)? = null,
    onLikeCommentClick: (() -> Unit)? = null,
    onFavorite: (() -> Unit)? = null,
    onFavoriteClick: (() -> Unit)? = null,
    onToggleFavorite: (() -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onShareClick: (() -> Unit)? = null,
    onForwardClick: (() -> Unit)? = null,
    isFavorited: Boolean = false,
    isLiked: Boolean? = null,
    onPostClick: (() -> Unit)? = null,
    onCardClick: (() -> Unit)? = null,
    onContentClick: (() -> Unit)? = null,
    onImageClick: ((Int) -> Unit)? = null,
    onOpenImage: ((Int) -> Unit)? = null,
    onOpenVideo: (() -> Unit)? = null,
    onVideoTap: (() -> Unit)? = null,
    onVideoFullscreen: (() -> Unit)? = null,
    onVideoRetry: (() -> Unit)? = null,
    onVideoError: (() -> Unit)? = null,
    onPlayPauseCallback: (() -> Unit)? = null,
    isVideoActive: Boolean = false,
    isVideoPlaying: Boolean = false,
    isDetail: Boolean = false,
    isVideo: Boolean = false,
    showFullContent: Boolean = isDetail,
    disableNavigation: Boolean = false,
    actionsEnabled: Boolean = true,
    isOwnPost: Boolean = false,
    showMoreMenu: Boolean = false,
    menuExpanded: Boolean = showMoreMenu,
    onMoreClick: (() -> Unit)? = null,
    onToggleMoreMenu: (() -> Unit)? = null,
    onDismissMoreMenu: (() -> Unit)? = null,
    onDismissMore: (() -> Unit)? = null,
    onMenuDismiss: (() -> Unit)? = null,
    onMenuEdit: (() -> Unit)? = null,
    onMenuDelete: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onMenuOffline: (() -> Unit)? = null,
    onOfflinePost: (() -> Unit)? = null,
    onMenuRestore: (() -> Unit)? = null,
    onOnlinePost: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onReportClick: (() -> Unit)? = null,
    onReportAuthor: (() -> Unit)? = null,
    onBoost: (() -> Unit)? = null,
    onBid: (() -> Unit)? = null,
    onFollowClick: (() -> Unit)? = null,
    onUserClick: (() -> Unit)? = null,
    onAuthorClick: (() -> Unit)? = null,
    onGroupClick: (() -> Unit)? = null,
    onGroupTitleClick: (() -> Unit)? = null,
    onDealClick: (() -> Unit)? = null,
    onDealCardClick: (() -> Unit)? = null,
) {
    // post wins over item; when both are null the composable emits nothing.
    val p = post ?: item ?: return
    val open = onPostClick ?: onCardClick ?: onContentClick
    val imageTap = onImageClick ?: onOpenImage
    // The video cover falls back to the post-open callback, so a card given only onPostClick still
    // reacts to a cover tap.
    val videoTap = onOpenVideo ?: onVideoTap ?: onVideoFullscreen ?: open
    // With disableNavigation the avatar stays untappable even when a user callback is passed.
    val authorTap = if (disableNavigation) null else onUserClick ?: onAuthorClick
    // Defaults to a no-op so menu items can call it unconditionally before running their action.
    val dismissMenu = onDismissMoreMenu ?: onDismissMore ?: onMenuDismiss ?: {}
    // 更多菜单：有哪些回调就列哪些项
    val menu = listOfNotNull(
        onMenuEdit?.let { "编辑" to it },
        onBoost?.let { "助力" to it },
        onBid?.let { "竞价置顶" to it },
        (onMenuOffline ?: onOfflinePost)?.let { "下架" to it },
        (onMenuRestore ?: onOnlinePost)?.let { "重新上架" to it },
        (onMenuDelete ?: onDelete)?.let { "删除" to it },
        (onReport ?: onReportClick)?.let { "举报" to it },
        onReportAuthor?.let { "举报作者" to it },
    )

    // The whole card opens the post only when a callback exists and navigation is allowed.
    // clickable sits before padding, so the 14dp padded margin is part of the tap area.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .then(if (open != null && !disableNavigation) Modifier.clickable(onClick = open) else Modifier)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(avatarColorFromUserId(p.userId)))
                    .then(if (authorTap != null) Modifier.clickable(onClick = authorTap) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // A blank portrait shows the first character of the nickname on the colored circle
                // instead, or a placeholder when the nickname is blank too.
                if (p.user.portrait.isNotBlank()) {
                    AsyncImage(model = p.user.portrait, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Text(p.user.nickname.take(1).ifBlank { "友" }, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A blank nickname falls back to the raw userId.
                Text(p.user.nickname.ifBlank { p.userId }, color = Color(0xFF111111), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(formatRelativeTime(p.createTime), color = Color(0xFF999999), fontSize = 12.sp)
            }
            // Hidden for the viewer's own post. Label and color follow p.isFollowed, so a tap only
            // fires the callback; the text changes once the caller supplies an updated post.
            if (onFollowClick != null && !isOwnPost) {
                Text(
                    if (p.isFollowed) "已关注" else "关注",
                    color = if (p.isFollowed) Color(0xFF999999) else BrandRed,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable(onClick = onFollowClick).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            // The icon exists only if at least one menu entry does. Tapping it calls onMoreClick,
            // else onToggleMoreMenu. The menu itself opens only when the caller sets menuExpanded,
            // which defaults to showMoreMenu.
            if (menu.isNotEmpty()) {
                Box {
                    Icon(
                        Iconsax.Outline.More,
                        contentDescription = "更多",
                        tint = Color(0xFF666666),
                        modifier = Modifier.size(22.dp).clickable { (onMoreClick ?: onToggleMoreMenu)?.invoke() },
                    )
                    // Each item closes the menu first and then runs its action.
                    DropdownMenu(expanded = menuExpanded, onDismissRequest = dismissMenu) {
                        menu.forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { dismissMenu(); action() })
                        }
                    }
                }
            }
        }
        // Collapsed to 6 lines with an ellipsis unless showFullContent is set, which defaults to
        // isDetail.
        if (p.content.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                p.content,
                color = Color(0xFF222222),
                fontSize = 15.sp,
                lineHeight = 22.sp,
                maxLines = if (showFullContent) Int.MAX_VALUE else 6,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // isVideo forces the video layout even when the post's own type says otherwise, and a post
        // shown as video never shows the image grid.
        if (isVideo || p.displayType() == PostType.VIDEO) {
            Spacer(Modifier.height(10.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1F2937))
                    .then(if (videoTap != null) Modifier.clickable(onClick = videoTap) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                // The cover falls back to the first image; with neither, only the dark box and
                // play icon show.
                val poster = p.posterUrl.ifBlank { p.images.firstOrNull().orEmpty() }
                if (poster.isNotBlank()) AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                Icon(Iconsax.Outline.Play, contentDescription = "播放", tint = Color.White, modifier = Modifier.size(44.dp))
            }
        } else if (p.images.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            // Column count: 1 image gives 1 column, 2 or 4 images give 2 (so 4 becomes a 2x2
            // block), and every other count gives 3. Images past the ninth are never shown, so 12
            // images draw as three rows of 3.
            val columns = if (p.images.size == 1) 1 else if (p.images.size == 2 || p.images.size == 4) 2 else 3
            p.images.take(9).chunked(columns).forEachIndexed { row, urls ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(bottom = 6.dp)) {
                    urls.forEachIndexed { col, url ->
                        val index = row * columns + col
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(if (columns == 1) 4f / 3f else 1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF3F4F6))
                                .then(if (imageTap != null) Modifier.clickable { imageTap(index) } else Modifier),
                        )
                    }
                    // Pads a short last row with weighted spacers so its cells keep the width of
                    // full rows: 5 images in 3 columns leave row two with 2 images and 1 spacer.
                    repeat(columns - urls.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        // Group and deal cards can both appear, group first; with disableNavigation each gets a
        // null click.
        p.relation?.group?.let { group ->
            Spacer(Modifier.height(8.dp))
            CircleRelationCard(title = group.groupName, cover = group.portrait, priceText = null, onClick = if (disableNavigation) null else onGroupClick ?: onGroupTitleClick)
        }
        p.relation?.deal?.let { deal ->
            Spacer(Modifier.height(8.dp))
            CircleRelationCard(title = deal.title, cover = deal.cover, priceText = null, onClick = if (disableNavigation) null else onDealClick ?: onDealCardClick)
        }
        // When actionsEnabled is false, the whole action row, including its top spacing, is left
        // out.
        if (actionsEnabled) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An explicit isLiked overrides the post's own flag; null falls back to p.isLiked.
                val liked = isLiked ?: p.isLiked
                PostAction(Iconsax.Outline.Heart, p.likeCount.toString(), if (liked) BrandRed else Color(0xFF666666), onLike ?: onLikeClick)
                PostAction(Iconsax.Outline.MessageText, p.commentCount.toString(), Color(0xFF666666), onComment ?: onCommentClick ?: onLikeCommentClick)
                // Favorite state comes only from the isFavorited parameter, not from the post.
                PostAction(Iconsax.Outline.Star1, if (isFavorited) "已收藏" else "收藏", if (isFavorited) Color(0xFFF59E0B) else Color(0xFF666666), onFavorite ?: onFavoriteClick ?: onToggleFavorite)
                PostAction(Iconsax.Outline.Send2, "转发", Color(0xFF666666), onShare ?: onShareClick ?: onForwardClick)
            }
        }
    }
}

/**
 * Draws one action button, or nothing when its callback is null. weight(1f) splits the row among
 * the buttons actually drawn: with only like and comment present, each takes half the width.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.PostAction(icon: ImageVector, label: String, tint: Color, onClick: (() -> Unit)?) {
    if (onClick == null) return
    Row(
        modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = label, tint = tint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(label, color = tint, fontSize = 13.sp)
    }
}
