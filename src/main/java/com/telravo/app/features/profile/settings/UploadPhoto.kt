/*
 * Forwards one photo upload, with its slot index and the shared state list, unchanged to
 * InformScreen.uploadSingleImage.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.features.chat.widgets.picker.PhotoItem

/**
 * 上传图片（委托给 InformScreen.uploadSingleImage）
 */
internal suspend fun InformScreen.uploadPhoto(
    index: Int,
    photo: PhotoItem,
    states: SnapshotStateList<UploadImageState>
) {
    uploadSingleImage(index, photo, states)
}
