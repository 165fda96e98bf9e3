/*
 * Loads a picked photo's bytes through PhotoBytesLoader. The first overload stores the photo and
 * its bytes in either the front or the back state pair. The second overload returns the bytes.
 * Both show a toast when loading yields null or an empty array.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem

internal suspend fun readPhotoBytes(
    first: PhotoItem,
    isFront: Boolean,
    frontPhoto: MutableState<PhotoItem?>,
    frontBytes: MutableState<ByteArray?>,
    backPhoto: MutableState<PhotoItem?>,
    backBytes: MutableState<ByteArray?>
) {
    val bytes = PhotoBytesLoader.loadBytes(first.id)
    // An empty array counts as a failure, so neither state pair is overwritten and any earlier
    // selection stays.
    if (bytes != null && bytes.isNotEmpty()) {
        if (isFront) {
            frontPhoto.value = first
            frontBytes.value = bytes
        } else {
            backPhoto.value = first
            backBytes.value = bytes
        }
    } else {
        AppToast.show("读取图片失败，请重试")
    }
}

/** 读出所选照片的字节；读取失败或为空时提示并返回 null。 */
internal suspend fun readPhotoBytes(photo: PhotoItem): ByteArray? =
    PhotoBytesLoader.loadBytes(photo.id)?.takeIf { it.isNotEmpty() } ?: run {
        AppToast.show("读取图片失败，请重试")
        null
    }
