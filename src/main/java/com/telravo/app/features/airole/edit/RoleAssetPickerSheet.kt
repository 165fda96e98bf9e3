/*
 * Shows a dimmed full-screen scrim with a bottom sheet that lists the user's saved role images in
 * a three-column grid, driven entirely by state flows on RoleAssetPickerModel. The sheet collects
 * the asset list, loading flags, hasMore and total, calls model.open() when it enters composition,
 * and asks for the next page when the grid scrolls near its end while hasMore is true. Tapping a
 * tile passes its url to onPick. Tapping a tile's corner ✕ only stages it in pendingDelete, and
 * model.remove runs after the confirm dialog. AssetCell draws one tile and marks the tile whose
 * url equals currentCoverUrl.
 */
package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleAsset
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.airole.components.ROLE_CARD_RADIUS
import com.telravo.app.features.airole.components.ROLE_GRID_GAP
import com.telravo.app.features.airole.components.ROLE_GRID_PAGE_PADDING

/**
 * 「我的形象」选择器：底部面板配蒙层，点蒙层收起。
 * 它只做视图和交互，列表、分页、删除都交给 model。
 * 删除用 [IosConfirmDialog] 确认。
 */
@Composable
fun RoleAssetPickerSheet(
    model: RoleAssetPickerModel,
    // 当前封面 url，用来在网格里打勾。
    currentCoverUrl: String,
    onDismiss: () -> Unit,
    // 只把选中图的 url 交出去。
    onPick: (String) -> Unit,
) {
    // Each collectAsState subscribes to one model flow, so any emission recomposes the sheet. The
    // when block below reads assets and loading together to pick spinner, empty state or grid.
    val assets by model.assets.collectAsState()
    val loading by model.isLoading.collectAsState()
    val loadingMore by model.isLoadingMore.collectAsState()
    val hasMore by model.hasMore.collectAsState()
    val total by model.total.collectAsState()
    // Keyed on Unit, so open() runs once each time this composable enters composition, not on
    // recomposition. Showing the sheet again after it has left composition calls open() again.
    LaunchedEffect(Unit) { model.open() }

    // 待删的资源；非空就弹确认框，确认后才真正调删除。
    var pendingDelete by remember { mutableStateOf<AiRoleAsset?>(null) }

    // The grid state is created here, not inside the grid, so nearBottom can read its layoutInfo.
    // While the grid branch is not shown, there are no visible items, and nearBottom stays false.
    val gridState = rememberLazyGridState()
    val density = LocalDensity.current

    // 最后一个可见项离末尾不到 3 个时拉下一页。
    val nearBottom by remember {
        // derivedStateOf recomputes on every layout change but only notifies readers when the
        // Boolean flips. Example with 30 items: last visible index 27 gives 27 >= 27, so true;
        // index 26 gives false. With no visible item it returns false.
        derivedStateOf {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull() ?: return@derivedStateOf false
            last.index >= info.totalItemsCount - 3
        }
    }
    // The effect restarts only when nearBottom or hasMore changes. If a new page arrives and the
    // end is still within three items, so that both stay true, loadMore is not called again until
    // one of them flips. Nothing here checks loadingMore before calling.
    LaunchedEffect(nearBottom, hasMore) {
        if (nearBottom && hasMore) model.loadMore()
    }

    // 导航条安全区高度，给列表底部留位。
    val bottomSafe = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    // 面板最高占屏 [PICKER_HEIGHT_FRACTION]；内容不够时面板会跟着收，图多了就内部滚动。
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is the height constraint this BoxWithConstraints receives, here the full
        // available area. For example, 800dp of height caps the sheet at 576dp.
        val sheetMaxHeight = maxHeight * PICKER_HEIGHT_FRACTION

        // 蒙层。点空白处收起。
        val scrimSrc = remember { MutableInteractionSource() }
        // The scrim is placed first, so the sheet Column, placed after it, draws on top.
        // indication = null removes the press ripple.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(interactionSource = scrimSrc, indication = null, onClick = onDismiss),
        )

        // 面板贴底，高度随内容，最高 sheetMaxHeight。
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = sheetMaxHeight)
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(PICKER_BG)
                // 点面板空白处收起键盘。
                .clearFocusOnTap(LocalFocusManager.current),
        ) {
            // 顶部小横拉手。
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The handle is drawn only. It has no drag handling, so closing goes through the
                // scrim or the ✕ button.
                Box(
                    Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color.White.copy(alpha = 0.18f)),
                )
            }
            // 标题条：左标题，右关闭。
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 12.dp, top = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title column all width left over after the close button,
                // pushing the button to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "我的形象",
                        color = Color.White.copy(alpha = 0.95f),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The count prefix appears only for a positive total. For example, total 12
                    // renders "12 张，生成过的图都在这儿", and 0 shows the plain line.
                    Text(
                        if (total > 0) "$total 张，生成过的图都在这儿" else "生成过的图都在这儿",
                        color = Color.White.copy(alpha = 0.35f),
                        fontSize = 11.sp,
                    )
                }
                // A separate interaction source with no indication, so the close button has no
                // ripple. It calls the same onDismiss as the scrim.
                val closeSrc = remember { MutableInteractionSource() }
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.08f))
                        .clickable(interactionSource = closeSrc, indication = null, onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✕", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                }
            }

            // 内容区。最多占面板剩余高度，网格在这里内部滚动；一行 3 张。
            Box(Modifier.weight(1f, fill = false).fillMaxWidth()) {
                // Branch order matters. The spinner shows only while loading with nothing to
                // display. Once assets exist, a reload keeps the grid visible instead of flashing
                // the spinner.
                when {
                    loading && assets.isEmpty() -> {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(180.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color(0xFFB388FF),
                                strokeWidth = 2.dp,
                            )
                        }
                    }

                    // Reached only when loading is false and the list is empty, so the empty
                    // message never appears during the first load.
                    assets.isEmpty() -> {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 44.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("还没有存过形象", color = Color.White.copy(alpha = 0.55f), fontSize = 14.sp)
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "用 AI 生成一张，之后就能从这里直接挑",
                                color = Color.White.copy(alpha = 0.35f),
                                fontSize = 11.sp,
                            )
                        }
                    }

                    else -> {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(3),
                            state = gridState,
                            modifier = Modifier.fillMaxWidth(),
                            // 底部留出导航条安全区 + 20dp，顶部留 2dp。
                            contentPadding = PaddingValues(
                                start = ROLE_GRID_PAGE_PADDING,
                                end = ROLE_GRID_PAGE_PADDING,
                                top = 2.dp,
                                bottom = bottomSafe + 20.dp,
                            ),
                            horizontalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                            verticalArrangement = Arrangement.spacedBy(ROLE_GRID_GAP),
                        ) {
                            // Keys use assetId, so after a removal each remaining cell keeps its
                            // remembered state and the scroll position stays with its asset. Lazy
                            // grids require unique keys, so a repeated assetId throws.
                            items(assets.size, key = { assets[it].assetId }) { i ->
                                val asset = assets[i]
                                // Selection compares urls, not ids, so every asset whose url
                                // equals currentCoverUrl shows the check.
                                AssetCell(
                                    asset = asset,
                                    selected = asset.url == currentCoverUrl,
                                    onPick = { onPick(asset.url) },
                                    onRemove = { pendingDelete = asset },
                                )
                            }
                            // The full-width span puts this extra item on its own row. It also
                            // adds one to totalItemsCount, which shifts the nearBottom threshold
                            // while a page loads.
                            if (loadingMore) {
                                item(span = { GridItemSpan(maxLineSpan) }) { }
                            }
                        }
                    }
                }
            }
        }
    }

    // 删除二次确认。
    pendingDelete?.let { target ->
        IosConfirmDialog(
            title = "移出我的库？",
            message = "只是从我的形象里去掉。已经用它当封面的角色不会受影响。",
            confirmLabel = "移出",
            confirmColor = Color(0xFFE53935),
            onConfirm = {
                pendingDelete = null
                model.remove(target.assetId)
            },
            onDismiss = { pendingDelete = null },
        )
    }
}

/**
 * Draws one 3:4 tile (width ÷ height = 0.75). Tapping anywhere calls onPick, except the top-right
 * ✕, whose own clickable consumes the tap and calls onRemove instead. When selected, a border and
 * a bottom-right check are layered over the image. A bottom-left badge appears whenever source is
 * not 1. Each child is stacked in declaration order, so later boxes draw above the image.
 */
@Composable
private fun AssetCell(
    asset: AiRoleAsset,
    selected: Boolean,
    onPick: () -> Unit,
    onRemove: () -> Unit,
) {
    // Remembered per cell. Because items are keyed by assetId, the source stays with its asset
    // when the list changes.
    val src = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(ROLE_CARD_RADIUS))
            .background(Color(0xFF1E1338))
            .clickable(interactionSource = src, indication = null, onClick = onPick),
    ) {
        // Coil loads the url asynchronously. Crop fills the 3:4 box and trims overflow, and the
        // parent's clip rounds the corners.
        AsyncImage(
            model = asset.url,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )

        // 当前封面描边 + 角标勾，让人一眼看到"用的是哪张"。
        if (selected) {
            // The border is drawn in an overlay box after the image, so it sits on top of the
            // picture, using the same corner radius as the clip.
            Box(
                Modifier
                    .fillMaxSize()
                    .border(2.dp, Color(0xFFB388FF), RoundedCornerShape(ROLE_CARD_RADIUS)),
            )
            // The check sits bottom-right, clear of the ✕ at top-right and the badge at
            // bottom-left.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(5.dp)
                    .size(18.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFF7C5CFF)),
                contentAlignment = Alignment.Center,
            ) {
                Text("✓", color = Color.White, fontSize = 10.sp)
            }
        }

        // source 不为 1 的图在左下角打个"上传"角标。
        if (asset.source != 1) {
            // The badge sizes to its text. The inner padding is applied after the background, so
            // it pads the label inside the dark pill.
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(5.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .padding(horizontal = 5.dp, vertical = 2.dp),
            ) {
                Text("上传", color = Color.White.copy(alpha = 0.85f), fontSize = 9.sp)
            }
        }

        // 移除：右上角 ✕。
        val delSrc = remember { MutableInteractionSource() }
        // Declared last, so it draws above the image and badges. Its clickable takes the tap
        // before the tile's onPick does.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(20.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color.Black.copy(alpha = 0.42f))
                .clickable(interactionSource = delSrc, indication = null, onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = Color.White.copy(alpha = 0.85f), fontSize = 10.sp)
        }
    }
}

// 面板高度占屏的比例。
private const val PICKER_HEIGHT_FRACTION = 0.72f

// 面板底色，带一点透。
private val PICKER_BG = Color(0xFF120B24).copy(alpha = 0.97f)
