/*
 * Turns a video picked from the gallery into an uploaded URL for a shop goods form, and draws the
 * tile that shows it. shopUploadPickedVideo runs three stages in order: it exports the video when
 * its id is not a path or a content/file URI, processes it with MediaPreparer, then uploads it
 * with OssUploader. It reports a stage text through onStage and returns every non-cancellation
 * outcome as ShopUploadImage Done or Failed. ShopVideoPickerHost hands the first confirmed picker
 * item to its caller, and ShopVideoUploadTile renders a ShopVideoUpload as empty, busy, failed or
 * done. The 60 000 ms cap is both the upload's default limit and the tile's threshold for
 * highlighting the duration.
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.PickerOriginalMode
import com.telravo.app.features.chat.widgets.picker.VideoFileExporter
import com.telravo.app.features.chat.widgets.wxpicker.WxImagePickerHost
import com.telravo.app.features.chat.widgets.wxpicker.WxPickerConfig

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.playCircle
import io.github.rabehx.iconsax.outline.video

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** 商品视频时长上限：1 分钟。 */
const val SHOP_GOODS_VIDEO_MAX_MS: Long = 60_000L

/** 不是本地路径、content:// 或 file:// 的视频 id 需先导出。 */
private fun shopVideoUriNeedsExport(uri: String): Boolean =
    uri.isNotBlank() &&
        !uri.startsWith("/") &&
        !uri.startsWith("content://") &&
        !uri.startsWith("file://")

/**
 * 选中的视频 → 必要时导出 → MediaPreparer 处理 → 上传 OSS。
 */
suspend fun shopUploadPickedVideo(
    photo: PhotoItem,
    folder: String = "goods",
    namePrefix: String = "goods",
    maxDurationMs: Long = SHOP_GOODS_VIDEO_MAX_MS,
    onStage: (String) -> Unit = {},
): ShopUploadImage {
    // Any exception thrown below except cancellation becomes Failed, so callers get a ShopUploadImage
    // back; cancellation still propagates.
    return try {
        val rawUri = photo.id
        val videoPath = if (shopVideoUriNeedsExport(rawUri)) {
            onStage("正在读取视频…")
            // The export is capped at 45 s. On timeout withTimeoutOrNull yields null, which the
            // check below turns into a Failed result.
            val exported = withTimeoutOrNull(45_000L) {
                VideoFileExporter.export(rawUri, photo.durationMs)
            }
            if (exported == null) {
                if (AppConfig.App.debug) println("🟡 [ShopVideo] 视频导出失败/超时: $rawUri")
                // Returning from inside the try ends the whole function with this Failed value, so
                // processing and upload are skipped.
                return ShopUploadImage.Failed("视频读取失败，请重试")
            }
            exported.videoPath
        } else {
            rawUri
        }
        onStage("正在处理视频…")
        // The result is null when processing fails. Otherwise it carries the path that is
        // uploaded, its original and final sizes, and whether it was auto-compressed.
        val prepared = MediaPreparer.prepareVideo(videoPath, true, maxDurationMs)
        if (prepared == null) {
            if (AppConfig.App.debug) println("🟡 [ShopVideo] 视频处理失败: $videoPath")
            return ShopUploadImage.Failed("视频处理失败，请重试")
        }
        if (AppConfig.App.debug) {
            println(
                "🟢 [ShopVideo] 视频处理: ${prepared.originalSize}B → ${prepared.finalSize}B, " +
                    if (prepared.autoCompressed) "超上限已自动压缩" else "原片"
            )
        }
        onStage("正在上传视频…")
        // Takes the extension from the last segment of prepared.path, the file actually uploaded. "/d/clip.MOV"
        // gives "MOV", "/d/a.mp4?x=1" gives "mp4", and a segment with no dot falls back to "mp4".
        val ext = prepared.path.substringBefore('?').substringAfterLast('/')
            .substringAfterLast('.', "mp4").ifBlank { "mp4" }
        // The object name is namePrefix + "_video." + ext. With the defaults and a prepared path
        // "/d/clip.MOV", this uploads "goods_video.MOV" into folder "goods". The when is the
        // function's return value, so each result branch must yield a ShopUploadImage.
        when (val r = OssUploader.uploadFileWithToken(prepared.path, "${namePrefix}_video.$ext", folder)) {
            is OssUploadResult.Success -> ShopUploadImage.Done(r.url)
            is OssUploadResult.Failure -> {
                if (AppConfig.App.debug) println("🟡 [ShopVideo] 上传失败: code=${r.code}, msg=${r.message}")
                // The uploader's message becomes the user-facing failure text without change.
                ShopUploadImage.Failed(r.message)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [ShopVideo] 上传异常: ${e.message}")
        // An exception with a null message falls back to the generic upload-failed text.
        ShopUploadImage.Failed(e.message ?: "视频上传失败")
    }
}

/**
 * 商品视频格子：未选时显示添加图标；已选时显示上传状态、时长（超过上限标为强调色）和移除入口。
 */
@Composable
fun ShopVideoUploadTile(
    upload: ShopVideoUpload?,
    onPick: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    thumbSize: Int = 76,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The whole square calls onPick in every state, busy included. That is how the failed
        // state's "tap to pick again" text works.
        Box(
            modifier = Modifier
                .size(thumbSize.dp)
                .clip(RoundedCornerShape(8.dp))
                .then(
                    if (upload == null) {
                        Modifier
                            .border(1.dp, ShopColors.starEmpty, RoundedCornerShape(8.dp))
                            .background(ShopColors.tagBg)
                    } else {
                        Modifier.background(Color(0xFF1F2937)) // 深色底
                    },
                )
                .clickableNoRipple(onPick),
            contentAlignment = Alignment.Center,
        ) {
            // The null case comes first so the later branches can read upload safely. Any state
            // that is neither busy nor Failed, Done included, shows the play icon.
            when {
                upload == null -> Icon(
                    imageVector = Iconsax.Outline.video,
                    contentDescription = "添加商品视频",
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.hintText,
                )
                upload.isBusy() -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                upload.state is ShopUploadImage.Failed -> Text(
                    text = "上传失败\n点我再选",
                    fontSize = 10.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                else -> Icon(
                    imageVector = Iconsax.Outline.playCircle,
                    contentDescription = "已添加商品视频",
                    modifier = Modifier.size(26.dp),
                    tint = Color.White,
                )
            }
        }
        // A duration of zero or less hides the label. A duration over the cap turns
        // accent-coloured, so 75 000 ms shows "1 分 15 秒" in accent.
        if (upload != null && upload.durationMs > 0) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = shopVideoDurationLabel(upload.durationMs),
                fontSize = 10.sp,
                color = if (upload.durationMs > SHOP_GOODS_VIDEO_MAX_MS) ShopColors.accent else ShopColors.hintText,
            )
        }
        if (upload != null) {
            Spacer(Modifier.height(3.dp))
            // While busy, the text has no click handler, so the video cannot be removed
            // mid-upload.
            Text(
                text = if (upload.isBusy()) "上传中…" else "移除视频",
                fontSize = 11.sp,
                color = if (upload.isBusy()) ShopColors.hintText else ShopColors.accent,
                modifier = if (upload.isBusy()) Modifier else Modifier.clickableNoRipple(onRemove),
            )
        }
    }
}

/** 时长文案：1 分 05 秒 / 12 秒。 */
fun shopVideoDurationLabel(ms: Long): String {
    // Integer division truncates, and negative input is clamped to 0. 65 999 ms gives 65 s, so m=1
    // and s=5 and the label is "1 分 05 秒". 12 000 ms gives "12 秒", and -500 ms gives "0 秒".
    val totalSec = (ms / 1000).coerceAtLeast(0)
    val m = totalSec / 60
    val s = totalSec % 60
    return if (m <= 0) "$s 秒" else "$m 分 ${s.toString().padStart(2, '0')} 秒"
}

/**
 * 单选视频的选片 Host，确认后回调选中的第一项。
 */
@Composable
fun ShopVideoPickerHost(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (PhotoItem) -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        val cfg = WxPickerConfig(
            1,
            true,
            false,
            "添加",
            originalMode = PickerOriginalMode.ALWAYS,
        )
        // Keying remember on onConfirm keeps the same lambda across recompositions until the
        // callback changes. An empty confirmed list calls nothing.
        val onPicked: (List<PhotoItem>) -> Unit = remember(onConfirm) {
            { items -> items.firstOrNull()?.let(onConfirm) }
        }
        WxImagePickerHost(
            visible = visible,
            config = cfg,
            onDismiss = onDismiss,
            onConfirm = onPicked,
        )
    }
}
