/*
 * Turns a picked photo into an uploaded image and draws the shop's image-upload grid from a list
 * of upload states. shopUploadPickedImage reads the photo's bytes, builds a file name and uploads
 * it through OssUploader, reporting the outcome as a Done or Failed state. ShopUploadGrid only
 * reads the caller's list and reports taps through callbacks: onAdd when the add tile is tapped,
 * and onRemove with the tapped thumbnail's index. ShopPickerHost hands the chosen PhotoItems to
 * onConfirm, which can then feed them to shopUploadPickedImage and put the results in the list.
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.wxpicker.WxImagePickerHost
import com.telravo.app.features.chat.widgets.wxpicker.WxPickerConfig

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.GalleryAdd

import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtLeast

/*
 * 商家系统通用图片选择/上传工具：选图后通过 [OssUploader.uploadWithToken]
 * 上传到 OSS，换回 [ShopUploadImage.Done] 的远程 URL。
 */

/** 把一张选中的图上传到 OSS；成功返回 [ShopUploadImage.Done]，失败返回 [ShopUploadImage.Failed] */
suspend fun shopUploadPickedImage(
    photo: PhotoItem,
    folder: String,
    namePrefix: String,
): ShopUploadImage {
    // Any failure other than coroutine cancellation ends as a Failed value, so callers only need
    // to branch on the returned state.
    return try {
        val bytes = PhotoBytesLoader.loadBytes(photo.id)
        // A missing or zero-length read stops here with Failed, and no upload request is made.
        if (bytes == null || bytes.isEmpty()) {
            return ShopUploadImage.Failed("读取图片失败")
        }
        // The extension is the text after the last dot, lowercased and stripped to letters and
        // digits, with jpg as the fallback: "IMG_1.JPEG" gives "jpeg", an id with no dot gives
        // "jpg", and "a." gives "" and then "jpg".
        val ext = photo.id.substringAfterLast('.', "jpg").lowercase()
            .filter { it.isLetterOrDigit() }
            .ifEmpty { "jpg" }
        // For example, prefix "goods" and a png photo give "goods_<millis>.png". Two uploads with
        // the same prefix in the same millisecond get the same name.
        val fileName = "${namePrefix}_${currentTimeMillis()}.$ext"
        when (val result = OssUploader.uploadWithToken(bytes, fileName, folder)) {
            is OssUploadResult.Success -> ShopUploadImage.Done(result.url)
            is OssUploadResult.Failure -> {
                // The failure code and message are printed only in debug builds.
                if (AppConfig.App.debug) {
                    println("🟡 [ShopUpload] ${"上传失败: code=${result.code}, msg=${result.message}"}")
                }
                // The uploader's failure message becomes the text carried by the Failed state.
                ShopUploadImage.Failed(result.message)
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine stops, rather than being reported
        // as an upload failure.
        throw e
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [ShopUpload] ${"上传异常: ${e.message}"}")
        }
        // An exception with no message gets a generic "上传失败" text.
        ShopUploadImage.Failed(e.message ?: "上传失败")
    }
}

/** 九宫格式的图片上传网格：展示已选图（带上传状态/删除） + 末尾"添加"格 */
@Composable
fun ShopUploadGrid(
    images: List<ShopUploadImage>,
    maxCount: Int,
    onAdd: () -> Unit,
    onRemove: (Int) -> Unit,
    modifier: Modifier = Modifier,
    thumbSize: Int = 76,
) {
    // FlowRow wraps tiles onto new rows as the width fills, with 8dp gaps both ways.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index passed to onRemove is the position in the current list, so the caller removes
        // by position.
        images.forEachIndexed { i, img ->
            ShopUploadThumb(image = img, size = thumbSize, onRemove = { onRemove(i) })
        }
        // The add tile shows only while the count is below maxCount. A maxCount of zero or less
        // never shows it.
        if (images.size < maxCount) {
            Box(
                modifier = Modifier
                    .size(thumbSize.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, ShopColors.starEmpty, RoundedCornerShape(8.dp))
                    .background(ShopColors.tagBg)
                    .clickableNoRipple(onAdd),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Iconsax.Outline.GalleryAdd,
                    contentDescription = "添加图片",
                    modifier = Modifier.size(22.dp),
                    tint = ShopColors.hintText,
                )
            }
        }
    }
}

/**
 * Draws one square tile by upload state: Pending loads the local photo by id, Uploading shows a
 * spinner, Done loads the remote URL, and Failed shows a label. A remove badge sits over the
 * top-right corner in every state.
 */
@Composable
private fun ShopUploadThumb(
    image: ShopUploadImage,
    size: Int,
    onRemove: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(8.dp)),
    ) {
        when (image) {
            is ShopUploadImage.Pending -> AsyncImage(
                model = image.id,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // Uploading carries no data, so it is matched as a single value rather than by type.
            ShopUploadImage.Uploading -> Box(
                modifier = Modifier.fillMaxSize().background(ShopColors.tagBg),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = ShopColors.accent,
                    strokeWidth = 2.dp,
                )
            }
            is ShopUploadImage.Done -> AsyncImage(
                model = image.url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            is ShopUploadImage.Failed -> Box(
                modifier = Modifier.fillMaxSize().background(ShopColors.accentSoft),
                contentAlignment = Alignment.Center,
            ) {
                Text("上传失败", color = ShopColors.accent, fontSize = 10.sp,
                    fontWeight = FontWeight.Medium)
            }
        }
        // 删除角标
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(2.dp)
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color(0x99000000))
                .clickableNoRipple(onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The badge's tap calls onRemove, which the grid has already bound to this tile's
            // index.
            Text("×", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 选图弹窗 Host — [WxImagePickerHost] 的封装 */
@Composable
fun ShopPickerHost(
    visible: Boolean,
    maxCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (List<PhotoItem>) -> Unit,
) {
    // The full-size box lets the picker overlay cover the whole area it is placed in.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        WxImagePickerHost(
            visible = visible,
            config = WxPickerConfig(
                maxSelectCount = maxCount.coerceAtLeast(1),
                allowVideo = false,
                confirmText = "添加",
            ),
            onDismiss = onDismiss,
            onConfirm = onConfirm,
        )
    }
}
