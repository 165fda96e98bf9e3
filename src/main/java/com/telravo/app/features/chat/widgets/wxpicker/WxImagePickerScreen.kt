/*
 * Shows a full-screen dialog that lists the device's images and videos and lets the user pick some
 * to send. WxImagePickerScreen owns all the state: the loaded assets, the selection in tap order,
 * the preview index and the original-quality flag. Loading runs once on the IO dispatcher through
 * queryAssets, so the grid starts out showing only the camera tile. When previewIndex is set,
 * WxImagePreviewScreen is layered over the grid and edits the same selected list. Confirming turns
 * each selected asset into a PhotoItem with the current original flag and passes the list to
 * onConfirm.
 */
package com.telravo.app.features.chat.widgets.wxpicker

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.PickerOriginalMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全屏相册选择器：第一格拍照 / 录像，其余为相册图片与视频（新的在前）；点右上角圆圈选择，
 * 点缩略图预览；底部原图开关与「发送(n)」。
 */
@Composable
fun WxImagePickerScreen(
    config: WxPickerConfig,
    onDismiss: () -> Unit,
    onConfirm: (List<PhotoItem>) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // selected keeps the order of taps, and that order is kept when it is mapped for onConfirm.
    val assets = remember { mutableStateListOf<WxAsset>() }
    val selected = remember { mutableStateListOf<WxAsset>() }
    // null means no preview is open. Otherwise the value is the index in assets where the preview
    // opens.
    val previewIndex = remember { mutableStateOf<Int?>(null) }
    // Only ALWAYS starts with original on. The switch that changes it appears only in TOGGLE mode,
    // and only with showOriginalToggle set.
    val original = remember { mutableStateOf(config.originalMode == PickerOriginalMode.ALWAYS) }
    // Keyed on Unit, so the query runs once each time this composable enters composition. The list
    // is swapped back on the main thread after the IO work finishes.
    LaunchedEffect(Unit) {
        val loaded = withContext(Dispatchers.IO) { queryAssets(context, config) }
        assets.clear()
        assets.addAll(loaded)
    }
    // original.value is read at click time, so toggling after selecting still changes what is
    // sent.
    val confirm = { onConfirm(selected.map { it.toPhotoItem(original.value) }) }
    val gridItem = WxImageGridItem(assets, selected, config, assets, previewIndex)

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(WxColors.background).statusBarsPadding().navigationBarsPadding()) {
            Row(Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("取消", color = WxColors.textPrimary, fontSize = 16.sp, modifier = Modifier.clickable(onClick = onDismiss))
                Text("图片和视频", color = WxColors.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f).padding(start = 16.dp))
            }
            // Four fixed columns. The first item is the camera tile, so asset i sits at grid
            // position i + 1.
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.weight(1f)) {
                item {
                    Box(
                        Modifier.aspectRatio(1f).padding(1.dp).background(WxColors.barBackground).clickable {
                            scope.launch {
                                // Video capture is used only when video is allowed and images are
                                // not. Every other combination, including both allowed, takes a
                                // photo. The capture helpers get onConfirm and the original flag
                                // but not the selection list.
                                if (config.allowVideo && !config.allowImage) captureCameraVideo(onConfirm, original.value)
                                else captureCameraImage(onConfirm, original.value)
                            }
                        },
                        contentAlignment = Alignment.Center,
                    ) { Text("拍摄", color = WxColors.textSecondary, fontSize = 14.sp) }
                }
                // index runs from 0 over assets only; the camera tile is not counted.
                items(assets.size) { index -> with(gridItem) { invoke(index) } }
            }
            Row(
                Modifier.fillMaxWidth().background(WxColors.barBackground).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The preview opens at the first selected asset's position in assets. The click is
                // disabled while nothing is selected, which guards selected.first().
                Text(
                    "预览",
                    color = if (selected.isEmpty()) WxColors.textSecondary else WxColors.textPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier.clickable(enabled = selected.isNotEmpty()) { previewIndex.value = assets.indexOf(selected.first()) },
                )
                if (config.showOriginalToggle && config.originalMode == PickerOriginalMode.TOGGLE) {
                    Text(
                        if (original.value) "● 原图" else "○ 原图",
                        color = WxColors.textPrimary,
                        fontSize = 15.sp,
                        modifier = Modifier.clickable { original.value = !original.value },
                    )
                }
                // With nothing selected the button shows confirmText alone. With three selected it
                // shows, for example, 发送(3).
                Text(
                    if (selected.isEmpty()) config.confirmText else "${config.confirmText}(${selected.size})",
                    color = WxColors.textPrimary,
                    fontSize = 15.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (selected.isEmpty()) WxColors.accentDisabled else WxColors.accentGreen)
                        .clickable(enabled = selected.isNotEmpty(), onClick = confirm)
                        .padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }
        // The preview is drawn after the Column inside the same Dialog, so it stacks over the
        // grid. Closing it sets previewIndex back to null.
        previewIndex.value?.let { start ->
            WxImagePreviewScreen(
                assets = assets,
                initialIndex = start,
                selected = selected,
                maxCount = config.maxSelectCount,
                confirmText = config.confirmText,
                onClose = { previewIndex.value = null },
                onToggle = { a -> if (a in selected) selected.remove(a) else if (selected.size < config.maxSelectCount) selected.add(a) },
                onConfirm = { current ->
                    if (selected.isEmpty()) assets.getOrNull(current)?.let { selected.add(it) }
                    confirm()
                },
            )
        }
    }
}

/** 网格缩略图：右上角选中序号圆圈，视频显示时长。 */
@Composable
internal fun WxAssetThumbnail(
    asset: WxAsset,
    selectedOrder: Int,
    selectionEnabled: Boolean,
    onPreview: () -> Unit,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A tap anywhere except the circle opens the preview. The circle's own clickable sits on top
    // and takes selection taps.
    Box(modifier.aspectRatio(1f).background(WxColors.barBackground).clickable(onClick = onPreview)) {
        AsyncImage(asset.id, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // When selection is disabled, a dark overlay dims the cell and the circle ignores taps,
        // but preview still works.
        if (!selectionEnabled) Box(Modifier.fillMaxSize().background(Color(0x99000000)))
        // clickable comes before padding, so the touch area is the full 34 dp: the 22 dp circle
        // plus 6 dp on each side.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .clickable(enabled = selectionEnabled, onClick = onSelect)
                .padding(6.dp)
                .size(22.dp)
                .clip(CircleShape)
                .then(
                    if (selectedOrder > 0) Modifier.background(WxColors.accentGreen)
                    else Modifier.background(WxColors.checkBg).border(1.dp, Color.White, CircleShape)
                ),
            contentAlignment = Alignment.Center,
        ) {
            // selectedOrder counts from 1. A value of 0 or less draws an empty outlined circle
            // instead of a number.
            if (selectedOrder > 0) Text("$selectedOrder", color = Color.White, fontSize = 12.sp)
        }
        if (asset.type == MediaType.VIDEO) {
            // Milliseconds are cut down to whole seconds, so 65999 ms shows as 1:05.
            val sec = asset.durationMs / 1000
            Text(
                "%d:%02d".format(sec / 60, sec % 60),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            )
        }
    }
}

/** 从 MediaStore 读取图片 / 视频，按添加时间倒序。 */
private fun queryAssets(context: Context, config: WxPickerConfig): List<WxAsset> {
    // Each asset is paired with its DATE_ADDED value, so results from the separate image and video
    // queries can be merged by time.
    val out = mutableListOf<Pair<Long, WxAsset>>()
    fun query(collection: android.net.Uri, type: MediaType) {
        // The projection order fixes the cursor columns: 0 is _ID, 1 is DATE_ADDED and 2 is
        // DURATION (videos only). The getLong indexes below depend on this order.
        val projection = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DATE_ADDED)
            if (type == MediaType.VIDEO) add(MediaStore.Video.VideoColumns.DURATION)
        }.toTypedArray()
        context.contentResolver.query(collection, projection, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // The asset id becomes the full content URI string, built from the collection URI
                // and the row id.
                val uri = ContentUris.withAppendedId(collection, id).toString()
                val duration = if (type == MediaType.VIDEO) c.getLong(2) else 0L
                out += c.getLong(1) to WxAsset(uri, type, duration)
            }
        }
    }
    // Each query is wrapped on its own, so if one throws, the other's results are still returned.
    // A failure yields fewer items rather than an error.
    runCatching { if (config.allowImage) query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaType.IMAGE) }
    runCatching { if (config.allowVideo) query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaType.VIDEO) }
    // Each query is already newest-first, but the merged list must be sorted again.
    // sortedByDescending is stable, so on equal timestamps images stay ahead of videos.
    return out.sortedByDescending { it.first }.map { it.second }
}
