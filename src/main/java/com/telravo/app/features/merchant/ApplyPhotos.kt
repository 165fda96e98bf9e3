/*
 * Keeps one optional upload state per ApplyPhotoSlot and maps each enum value to its field, so
 * callers can read, replace or check slots by enum. Changes return a new copy, and callers pass a
 * slot list such as ApplyFormState.activePhotoSlots to limit the unsettled check to the slots in
 * use.
 */
package com.telravo.app.features.merchant

import com.telravo.app.features.shop.components.ShopUploadImage

/**
 * 证件照上传状态：3 个槽位聚合。槽位是否有未定稿的图见 [hasUnsettled]（范围：仅当前类型需要的槽位）。
 */
data class ApplyPhotos(
    val idCardFront: ShopUploadImage? = null,
    val idCardBack: ShopUploadImage? = null,
    val licenseImage: ShopUploadImage? = null,
) {
    /**
     * This when has no else branch, so a new ApplyPhotoSlot value will not compile until it is
     * mapped here and in set.
     */
    fun get(slot: ApplyPhotoSlot): ShopUploadImage? = when (slot) {
        ApplyPhotoSlot.ID_CARD_FRONT -> idCardFront
        ApplyPhotoSlot.ID_CARD_BACK -> idCardBack
        ApplyPhotoSlot.LICENSE -> licenseImage
    }

    /**
     * Returns a new instance and leaves the receiver unchanged; passing null clears the slot.
     */
    fun set(slot: ApplyPhotoSlot, value: ShopUploadImage?): ApplyPhotos = when (slot) {
        ApplyPhotoSlot.ID_CARD_FRONT -> copy(idCardFront = value)
        ApplyPhotoSlot.ID_CARD_BACK -> copy(idCardBack = value)
        ApplyPhotoSlot.LICENSE -> copy(licenseImage = value)
    }

    /** 槽位图片的 URL（没有则为空串）。 */
    fun url(slot: ApplyPhotoSlot): String = get(slot)?.urlOrNull ?: ""

    /** 槽位是否已成功上传（[ShopUploadImage.Done]）。 */
    fun isReady(slot: ApplyPhotoSlot): Boolean = get(slot) is ShopUploadImage.Done

    /**
     * 范围内是否有槽位尚未定稿：已选图但待上传（[ShopUploadImage.Pending]）/ 上传中 / 失败都算；
     * 未选图（null）或已 [ShopUploadImage.Done] 不算。scope 限定当前类型的槽位。
     */
    fun hasUnsettled(scope: List<ApplyPhotoSlot>): Boolean = scope.any {
        // Example: with scope [ID_CARD_FRONT, ID_CARD_BACK], front Done and back null gives false,
        // while back Uploading gives true. An empty scope gives false.
        when (get(it)) {
            null, is ShopUploadImage.Done -> false
            is ShopUploadImage.Pending, ShopUploadImage.Uploading, is ShopUploadImage.Failed -> true
        }
    }
}
