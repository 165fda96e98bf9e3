package com.telravo.app.features.shop.components

/** 一张待上传/上传中/已上传/失败的图片（或视频）格子状态。 */
sealed class ShopUploadImage {
    /** 已选中、尚未开始上传；id 为本地图片 id（路径 / uri） */
    data class Pending(val id: String) : ShopUploadImage()

    object Uploading : ShopUploadImage()

    data class Done(val url: String) : ShopUploadImage()

    data class Failed(val error: String) : ShopUploadImage()

    /** 仅上传成功时为远程 URL */
    val urlOrNull: String?
        get() = (this as? Done)?.url
}

/** 商品视频：上传状态 + 时长（毫秒，未知为 0） */
data class ShopVideoUpload(
    val state: ShopUploadImage,
    val durationMs: Long = 0L,
) {
    val urlOrNull: String?
        get() = state.urlOrNull

    fun isBusy(): Boolean = state is ShopUploadImage.Pending || state == ShopUploadImage.Uploading
}
