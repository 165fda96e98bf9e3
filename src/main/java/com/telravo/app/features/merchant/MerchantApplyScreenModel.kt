package com.telravo.app.features.merchant

import com.telravo.app.features.shop.components.ShopUploadImage

/**
 * 证件号输入规整：强制大写 + 去掉所有空白字符，限制 18 位身份证号。
 * 与 [normalizeLicenseInput] 共用一套规则。
 */
fun normalizeIDCardInput(value: String): String =
    value.uppercase()
        .filterNot { it.isWhitespace() }
        .take(18)

/**
 * 营业执照统一社会信用代码输入规整：强制大写 + 去掉所有空白字符，限制 18 位。
 */
fun normalizeLicenseInput(value: String): String =
    value.uppercase()
        .filterNot { it.isWhitespace() }
        .take(18)

/**
 * 用后端返回的资质照 URL 补齐尚未持有图片的字段；已有图片优先保留。
 */
internal fun ApplyPhotos.merged(
    idCardFront: String,
    idCardBack: String,
    licenseImage: String,
): ApplyPhotos = ApplyPhotos(
    this.idCardFront ?: idCardFront.imageOrNull(),
    this.idCardBack ?: idCardBack.imageOrNull(),
    this.licenseImage ?: licenseImage.imageOrNull(),
)

/**
 * Blank or whitespace-only URLs become null, so merged leaves that photo unset. For example, "  "
 * gives null and "a.jpg" gives Done("a.jpg").
 */
private fun String.imageOrNull(): ShopUploadImage? = takeIf { it.isNotBlank() }?.let { ShopUploadImage.Done(it) }
