/*
 * Holds the merchant application form as one immutable value that callers update by copying. Its
 * photos field keeps an upload state per slot, and activePhotoSlots uses merchantType to decide
 * which of those slots count for the current applicant.
 */
package com.telravo.app.features.merchant

/**
 * 入驻申请页的表单状态。照片按商家类型动态：个人 = 身份证正反，企业追加营业执照。经营范围是多选的店铺分类。
 */
data class ApplyFormState(
    val shopName: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val shopDesc: String = "",
    /** merchantType：0 个人 / 1 企业（企业追加营业执照） */
    val merchantType: Int = 0,
    /** 证件姓名 */
    val idCardName: String = "",
    /** 身份证号 */
    val idCardNo: String = "",
    /** 企业名称（营业执照） */
    val companyName: String = "",
    /** 营业执照号 */
    val licenseNo: String = "",
    /** 企业地址 */
    val companyAddress: String = "",
    /** 主营范围：选中的店铺分类 id，多选 */
    val categoryIds: List<Long> = emptyList(),
    /** 是否已勾选同意入驻协议 */
    val agreeAgreement: Boolean = false,
    /** 各类型证件照（idCardFront/idCardBack/licenseImage） */
    val photos: ApplyPhotos = ApplyPhotos(),
    val submitting: Boolean = false,
) {
    /** 当前类型需要的证件照槽位：个人 = 正反两面，企业追加营业执照。 */
    val activePhotoSlots: List<ApplyPhotoSlot>
        get() = if (merchantType == 1) {
            // A merchantType of 1 gives three slots, adding LICENSE after both ID card sides.
            listOf(
                ApplyPhotoSlot.ID_CARD_FRONT,
                ApplyPhotoSlot.ID_CARD_BACK,
                ApplyPhotoSlot.LICENSE,
            )
        } else {
            // Any other merchantType, including 0 or an unexpected number, falls back to the two
            // ID card slots.
            listOf(ApplyPhotoSlot.ID_CARD_FRONT, ApplyPhotoSlot.ID_CARD_BACK)
        }
}
