/*
 * Shows a floating group-buy deal card over a video feed. The overlay takes the post at the
 * current page of a tab and passes its id to the host only when that post displays as a video. The
 * host fetches the deal card for that id, reports an exposure for each new deal and video pair,
 * and reports a click before calling onOpenDeal. The card itself holds no state: it draws the
 * cover, title, price, sold count and a fixed label, and forwards taps to onClick.
 */
package com.telravo.app.features.groupbuy.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.groupbuy.GroupBuyEventReporter
import com.telravo.app.features.groupbuy.groupBuyPrice
import com.telravo.app.features.groupbuy.groupBuySoldLabel
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.gift
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 视频信息流上的团购浮层。
 *
 * [GroupBuyVideoDealOverlay] 取出当前页的视频帖，由 [GroupBuyVideoDealCardHost] 调
 * GroupBuyApi.getVideoDealCard 拉团购卡并浮在视频之上。
 *
 * 显示条件：视频帖（displayType == VIDEO）+ 有团购卡 + dealId 非空。
 *
 * 点击 → onOpenDeal(dealId, videoId)，跳转目标由调用方决定。
 */

private val CardShape = RoundedCornerShape(12.dp)

/**
 * 视频信息流团购卡的拉取宿主：按 videoId 拉取团购卡，卡片展现时上报曝光，
 * 点击时上报点击并回调 onOpenDeal。
 */
@Composable
fun GroupBuyVideoDealCardHost(
    videoId: String?,
    onOpenDeal: (dealId: String, videoId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on videoId, so each new id starts with a fresh null state instead of the previous
    // page's card.
    var dealCard by remember(videoId) { mutableStateOf<GroupBuyDealCard?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(videoId) {
        // Clears the card while the new fetch runs, so nothing is shown until the response for
        // this id arrives.
        dealCard = null
        // A null or whitespace-only id becomes empty and skips the fetch, leaving no card; for
        // example "  " trims to "" and returns here.
        val id = videoId?.trim().orEmpty()
        if (id.isBlank()) return@LaunchedEffect
        dealCard = try {
            GroupBuyApi.getVideoDealCard(id, false)
        } catch (e: Exception) {
            // Rethrows cancellation so the effect can stop cleanly when videoId changes or the
            // host leaves composition; otherwise it would be swallowed as a failed fetch.
            if (e is CancellationException) throw e
            // 异常时不显示卡片
            if (AppConfig.App.debug) {
                // Logs only in debug builds; release builds fail silently.
                println("🟡 [GroupBuyFeed] 视频团购卡失败 video=$id: ${e.message}")
            }
            // A failed fetch yields null, which hides the card below.
            null
        }
    }
    // Returns before any effect or UI is set up, so exposure is reported only once a card is
    // actually present.
    val card = dealCard ?: return
    // A card without a dealId cannot be opened, so it is treated the same as no card.
    if (card.dealId.isBlank()) return
    // 卡片展现时上报曝光
    val targetType = videoId.orEmpty()
    // Keyed on the dealId and video pair, so recomposing with the same pair does not report
    // another exposure.
    LaunchedEffect(card.dealId, targetType) {
        GroupBuyEventReporter.exposure(
            dealId = card.dealId, videoId = targetType, source = "feed",
        )
    }
    // The click report runs in the composable's scope without blocking, and onOpenDeal is called
    // right away rather than after the report finishes.
    val onHostClicked = {
        scope.launch {
            GroupBuyEventReporter.click(
                dealId = card.dealId, videoId = targetType, source = "feed",
            )
        }
        onOpenDeal(card.dealId, targetType)
    }
    GroupBuyFeedCard(card = card, onClick = onHostClicked, modifier = modifier)
}

/**
 * 在信息流页叠一层浮动团购卡，仅在 [visible] 时显示。
 * 当前页不是视频帖时，以 null 的 videoId 交给宿主。
 *
 * 点击回调 onOpenDeal(dealId, videoId)，调用方决定跳转目标。
 */
@Composable
fun GroupBuyVideoDealOverlay(
    tab: Int,
    postsOf: (Int) -> List<CirclePostItem>,
    currentPageOf: (Int) -> Int,
    onOpenDeal: (dealId: String, videoId: String) -> Unit,
    visible: Boolean,
    modifier: Modifier = Modifier,
) {
    // Hiding removes the host from composition and drops its state, so becoming visible again
    // refetches the card and reports exposure again.
    if (!visible) return
    val curPage = currentPageOf(tab)
    val posts = postsOf(tab)
    // getOrNull covers a page index past the list, for example page 5 with 3 posts, which gives
    // null and shows no card.
    val current = posts.getOrNull(curPage)?.takeIf { it.displayType() == PostType.VIDEO }
    // 拉取、曝光、点击与渲染都交给宿主
    GroupBuyVideoDealCardHost(current?.id, onOpenDeal, modifier)
}

/**
 * Width is capped at 240dp, and the whole row is the tap target; the label at the right end has no
 * handler of its own.
 */
@Composable
fun GroupBuyFeedCard(
    card: GroupBuyDealCard,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A blank title shows a default name instead of an empty line.
    val title = card.title.ifBlank { "团购套餐" }
    // The shadow comes before the clip so it is not cut off. Clickable follows the clip so the
    // ripple stays inside the rounded shape, and padding comes last so the padded area also
    // responds to taps.
    Row(
        modifier = modifier
            .widthIn(max = 240.dp)
            .shadow(elevation = 6.dp, shape = CardShape, clip = false,
                    ambientColor = Color.Black.copy(0.12f),
                    spotColor = Color.Black.copy(0.18f))
            .clip(CardShape)
            .background(Color.White.copy(alpha = 0.96f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // --- 左侧 cover ---
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F3F3)),
            contentAlignment = Alignment.Center,
        ) {
            // A blank cover URL shows a gift icon on the grey box instead of an empty image.
            if (card.cover.isNotBlank()) {
                AsyncImage(
                    model = card.cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    imageVector = Iconsax.Outline.gift,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color(0xFFB0B0B0),
                )
            }
        }
        Spacer(modifier = Modifier.width(9.dp))

        // --- 中部：标题 + 价格 + 销量 ---
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = Color(0xFF1A1A2E),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(modifier = Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Price appears only for a positive cent amount; zero or negative hides it
                // entirely.
                if (card.salePriceCents > 0) {
                    Text(
                        text = groupBuyPrice(card.salePriceCents),
                        color = Color(0xFFFF4D4F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
                // The spacer and the sold label appear together, so no gap is left when the count
                // is zero.
                if (card.soldCount > 0) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = groupBuySoldLabel(card.soldCount),
                        color = Color(0xFF9CA3AF),
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }

        Spacer(modifier = Modifier.width(6.dp))
        // --- 右侧 CTA ---
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFE92817))
                .padding(horizontal = 9.dp, vertical = 5.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "抢购",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}
