/*
 * Builds the chat plus panel, a grid of action buttons laid out four per row and at most two rows
 * per page, with horizontal paging when there are more than eight entries. Callers create
 * PlusEntry values, either through plusEntryOf for API extensions or through the fixed factories,
 * and pass the list to ChatPlusPanel. PlusGrid splits the list into pages and rows, PlusRow lays
 * out four equal cells, and PlusItemView draws one button. Each button shows its remote icon first
 * and switches to its vector icon once that image fails to load. Page dots appear only when there
 * is more than one page.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.ChatExtension
import com.telravo.app.core.theme.ChatTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Camera
import io.github.rabehx.iconsax.outline.Element4
import io.github.rabehx.iconsax.outline.Gallery
import io.github.rabehx.iconsax.outline.Gift
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.MoneySend
import io.github.rabehx.iconsax.outline.Profile2User
import io.github.rabehx.iconsax.outline.ReceiptItem
import io.github.rabehx.iconsax.outline.ShoppingBag
import io.github.rabehx.iconsax.outline.Star1
import io.github.rabehx.iconsax.outline.Video
import io.github.rabehx.iconsax.outline.Wallet


/**
 * The panel background comes from the chat theme, and the two tints below are also reused by
 * defaultVisualFor for the red envelope and transfer routes.
 */
private val PanelBg = ChatTheme.Background.baseColor
private val ItemText = Color(0xFF1F2937)
private val RedPacketIconTint = Color(0xFFE8453C)
private val TransferIconTint = Color(0xFFF59E0B)

/**
 * Entries keep their list order and fill the pages row by row, so the first eight go on page one;
 * an empty list still draws one blank row.
 */
@Composable
fun ChatPlusPanel(
    entries: List<PlusEntry>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PanelBg)
            // Bottom inset — keeps the grid clear of the navigation bar.
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // subtle top divider
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ChatTheme.InputBar.fieldBorder)
        )
        // Grid + pager stays at the panel top; dots sit just below with a
        // small gap so the whole group feels anchored near the input bar.
        Box(Modifier.padding(vertical = 12.dp)) {
            PlusGrid(entries)
        }
    }
}

/**
 * The page size works out to 4 × 2 = 8 entries.
 */
private const val PLUS_COLUMNS = 4
private const val PLUS_ROWS_PER_PAGE = 2
private const val PLUS_PAGE_SIZE = PLUS_COLUMNS * PLUS_ROWS_PER_PAGE
/**
 * This value is multiplied by the row count to set the pager height, and PlusRow uses it as its
 * own height, so the two must stay equal.
 */
private val PLUS_CELL_HEIGHT = 104.dp          // per-row height (icon 52 + gaps + label)
private val DOT_SIZE = 6.dp
private val DOT_ACTIVE = Color(0xFF6366F1)
private val DOT_INACTIVE = Color(0xFFD8DCE6)

/**
 * This is ceiling division clamped to 1..2: 0 entries gives 0 and then 1, 3 entries gives 1, 5
 * gives 2, and 13 gives 4 and then 2. It counts all entries rather than one page, so with 9
 * entries the second page also reserves two rows for its single item.
 */
private fun plusRowCount(entryCount: Int): Int {
    val logical = ((entryCount + PLUS_COLUMNS - 1) / PLUS_COLUMNS)
        .coerceIn(1, PLUS_ROWS_PER_PAGE)
    return logical
}

@Composable
private fun PlusGrid(entries: List<PlusEntry>) {
    // Chunk all entries into pages of up to PLUS_PAGE_SIZE; excess spills
    // onto additional swipeable pages.
    val pages = entries.chunked(PLUS_PAGE_SIZE)
    // Chunking an empty list yields no pages, so the count is held at one and the pager still has
    // a page to render.
    val pageCount = pages.size.coerceAtLeast(1)

    val pagerState = rememberPagerState(pageCount = { pageCount })
    // Size the pager to the rows the entries need (capped at
    // PLUS_ROWS_PER_PAGE) so button rows hug the top.
    val rowCount = plusRowCount(entries.size)
    // This is the total pager height, for example 5 entries give 2 rows and 2 × 104 = 208.dp.
    val cellHeight = PLUS_CELL_HEIGHT * rowCount
    Column(
        // Grid + dots sit in one column so the page dots center
        // beneath the grid.
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)) {
            // Swiping is turned off when there is only one page, so a lone page cannot be dragged.
            HorizontalPager(
                state = pagerState,
                userScrollEnabled = pageCount > 1,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cellHeight),
            ) { page ->
                val items = pages.getOrElse(page) { emptyList() }
                // Each page's items are split into rows of four, so a page of seven gives rows of
                // 4 and 3.
                val rows = items.chunked(PLUS_COLUMNS)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The loop runs rowCount times rather than rows.size, so every page has the
                    // same row slots; a row the page lacks becomes an empty PlusRow that still
                    // takes its height.
                    repeat(rowCount) { row ->
                        PlusRow(items = rows.getOrElse(row) { emptyList() })
                    }
                }
            }
        }
        // Both the dots and their 10.dp gap are left out on a single page, so the panel shrinks by
        // that amount.
        if (pageCount > 1) {
            Spacer(Modifier.height(10.dp))
            // Reading currentPage here recomposes the dots whenever the pager's current page
            // changes.
            PageDots(
                count = pageCount,
                selected = pagerState.currentPage,
            )
        }
    }
}

/** Paging indicator dots. */
@Composable
private fun PageDots(count: Int, selected: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // There is one dot per page, and only the dot whose index equals selected gets the active
        // color.
        repeat(count) { index ->
            Box(
                modifier = Modifier
                    .size(DOT_SIZE)
                    .clip(CircleShape)
                    .background(if (index == selected) DOT_ACTIVE else DOT_INACTIVE)
            )
        }
    }
}

/**
 * This tint goes with Element4 for any route that defaultVisualFor does not recognise.
 */
internal val ExtensionIconTint = Color(0xFF5B6AF0) // fallback tint for API extensions
private val RewardIconTint = Color(0xFFEC4899)    // reward

/** Maps a built-in extension route to a matching iconsax vector + tint,
 *  used when the extension's remote icon is missing or fails to load,
 *  instead of a generic placeholder. */
private fun defaultVisualFor(link: String): Pair<ImageVector, Color> =
    when (link.trim().trimEnd('/')) {
        "/reward" -> Iconsax.Outline.Gift to RewardIconTint
        "/red_envelope" -> Iconsax.Outline.Wallet to RedPacketIconTint
        "/transfer" -> Iconsax.Outline.MoneySend to TransferIconTint
        else -> Iconsax.Outline.Element4 to ExtensionIconTint
    }

/**
 * Only items at indexes 0..3 are drawn; PlusGrid's chunking never passes more than four.
 */
@Composable
private fun PlusRow(items: List<PlusEntry>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PLUS_CELL_HEIGHT),
        // Cells stay top-aligned so a single row doesn't float in the
        // middle of its own row slot.
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        repeat(PLUS_COLUMNS) { col ->
            // Every cell keeps its full equal weight on all pages (first,
            // middle, last), so a short row keeps icons spaced exactly like
            // a full row instead of packing toward the left edge.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopCenter,
            ) {
                // A missing item leaves its Box empty, yet the Box keeps its weight, so the filled
                // cells hold their column positions.
                items.getOrNull(col)?.let { PlusItemView(it) }
            }
        }
    }
}

/**
 * The whole label-and-icon column is one tap target with no ripple, because indication is null.
 */
@Composable
private fun PlusItemView(entry: PlusEntry) {
    val label = entry.label
    val iconUrl = entry.iconUrl
    val imageVector = entry.icon
    // The failure flag is keyed on label and iconUrl, so a new URL is tried afresh, while the same
    // pair keeps its failure across recompositions.
    var failed by remember(label, iconUrl) { mutableStateOf(false) }

    // Padding comes after clickable, so the 8.dp above and below the content also accepts taps
    // inside the rounded clip.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = entry.onClick,
            )
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // There is no else branch: if the URL is blank or has failed and icon is null, only
            // the empty white square is shown. Entries from plusEntryOf always carry a vector, so
            // they never end up in that case.
            when {
                // Remote image; falls back to the vector once loading fails.
                !iconUrl.isNullOrBlank() && !failed -> {
                    // onError flips failed, which recomposes this when so that the vector branch
                    // takes over.
                    AsyncImage(
                        model = iconUrl,
                        contentDescription = label,
                        modifier = Modifier.size(26.dp),
                        contentScale = ContentScale.Fit,
                        onError = { failed = true },
                    )
                }
                // Vector icon (defaults or missing-icon fallback)
                imageVector != null -> {
                    // With the default Color.Unspecified tint, Icon draws the vector in its own
                    // colors.
                    Icon(
                        imageVector = imageVector,
                        contentDescription = label,
                        modifier = Modifier.size(26.dp),
                        tint = entry.iconTint,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Labels are limited to one line, so longer text is cut off at the cell width.
        Text(
            text = label,
            color = ItemText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

// ── Helper factory functions ─────────────────────────────────────────────

/** Build an extension button from an API-delivered extension. If the
 *  extension has an icon URL, that remote image is used and the route's
 *  default vector serves as a fallback if it is missing or fails to load.
 */
fun plusEntryOf(ext: ChatExtension, onClick: () -> Unit): PlusEntry {
    // The link is trimmed of whitespace and trailing slashes before matching, so "/transfer/" is
    // treated as "/transfer"; any other route gets Element4 with the extension tint. The entry
    // tries ext.icon first and keeps this vector as its fallback.
    val (vector, tint) = defaultVisualFor(ext.link)
    return PlusEntry(
        label = ext.name,
        onClick = onClick,
        iconUrl = ext.icon,
        icon = vector,
        iconTint = tint,
    )
}

/**
 * The camera, album, shop goods and shop order factories accept an optional label and remote icon,
 * and otherwise fall back to a fixed label and a vector.
 */
fun plusEntryCamera(onClick: () -> Unit, label: String = "相机", iconUrl: String? = null) =
    PlusEntry(label, onClick, iconUrl, Iconsax.Outline.Camera, Color(0xFF3B82F6))

fun plusEntryAlbum(onClick: () -> Unit, label: String = "相册", iconUrl: String? = null) =
    PlusEntry(label, onClick, iconUrl, Iconsax.Outline.Gallery, Color(0xFF22C55E))

/**
 * These factories set no URL, so they always draw their vector with a fixed tint.
 */
fun plusEntryGift(onClick: () -> Unit) =
    PlusEntry("送礼物", onClick, null, Iconsax.Outline.Gift, Color(0xFF8B5CF6))

fun plusEntryLocation(onClick: () -> Unit) =
    PlusEntry("位置", onClick, null, Iconsax.Outline.Location, Color(0xFF06B6D4))

fun plusEntryContact(onClick: () -> Unit) =
    PlusEntry("名片", onClick, null, Iconsax.Outline.Profile2User, Color(0xFF0EA5E9))

fun plusEntryFavorite(onClick: () -> Unit) =
    PlusEntry("收藏", onClick, null, Iconsax.Outline.Star1, Color(0xFFEAB308))

fun plusEntryCall(onClick: () -> Unit) =
    PlusEntry("通话", onClick, null, Iconsax.Outline.Video, Color(0xFF6366F1))

fun plusEntryShopGoods(onClick: () -> Unit, label: String = "商品", iconUrl: String? = null) =
    PlusEntry(label, onClick, iconUrl, Iconsax.Outline.ShoppingBag, Color(0xFFF97316))

fun plusEntryShopOrder(onClick: () -> Unit, label: String = "订单", iconUrl: String? = null) =
    PlusEntry(label, onClick, iconUrl, Iconsax.Outline.ReceiptItem, Color(0xFFF43F5E))
