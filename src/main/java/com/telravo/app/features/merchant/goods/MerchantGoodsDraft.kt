/*
 * Checks a goods-editing draft field by field and, if every check passes, turns it into a request
 * map; it also renders detail blocks as an HTML string. The edit screen builds each new state with
 * copy, so one draft is never changed in place. toPayload runs its checks in a fixed order and
 * stops at the first failure, returning Invalid. Otherwise it parses the text fields into cents
 * and integers, builds one map per SKU, and adds them to a top-level map whose detail_html comes
 * from merchantBlocksToHtml. The two escape helpers serve only that renderer.
 */
package com.telravo.app.features.merchant.goods

import com.telravo.app.features.merchant.merchantParseYuanToCents

/**
 * 商品编辑的完整草稿。
 *
 * 编辑页通过 copy(...) 修改它，最后调用 toPayload() 组装请求体，
 * 或返回遇到的第一条校验错误。
 */
data class MerchantGoodsDraft(
    /** 0 = 新建商品；>0 = 编辑已有商品。 */
    val id: Long = 0,
    val categoryId: Long = 0,
    val title: String = "",
    val subtitle: String = "",
    val images: List<String> = emptyList(),
    /** 视频地址（与图片二选一）。空串 = 不选视频。 */
    val videoUrl: String = "",
    /** "images" | "video"。 */
    val mediaMode: String = "images",
    /** "physical" | "virtual" */
    val goodsType: String = "physical",
    /** 仅 goodsType=virtual 时提交。 */
    val virtualDeliverMode: String = "auto",
    /** 详情块；提交时转成 detail_html。 */
    val detailBlocks: List<MerchantBlockDraft> = emptyList(),
    /** "single" | "multi"。 */
    val specMode: String = "single",
    /** 以下两个：空串 = 0；非空必须是合法金额串，否则 toPayload() 返回 Invalid。 */
    val freightText: String = "",
    val freeShippingText: String = "",
    /** 空串 = 0；非空必须是整数。 */
    val limitPerUserText: String = "",
    /** 空串 = 0；非空必须是整数。 */
    val sortText: String = "",
    val skus: List<MerchantSkuDraft> = emptyList(),
) {
    val isVirtual: Boolean get() = goodsType == "virtual"
    val isMultiSpec: Boolean get() = specMode == "multi"
    /**
     * Any id that is not positive counts as new, so a negative id also triggers the media
     * requirement for new goods in toPayload.
     */
    val isNew: Boolean get() = id <= 0L

    /**
     * 组装成请求体。
     * 遇到第一个校验失败的字段时返回 Invalid。
     */
    fun toPayload(): MerchantPayloadResult {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) return MerchantPayloadResult.Invalid("请填写商品名称")
        if (categoryId <= 0L) return MerchantPayloadResult.Invalid("请选择商品分类")
        // The media checks run in this order: having both images and a video fails first, then
        // video mode with no video, then a new item with neither. An existing item with no media
        // passes all three.
        if (images.isNotEmpty() && videoUrl.isNotBlank()) {
            return MerchantPayloadResult.Invalid("图片和视频只能选一个，请删掉其中一个")
        }
        if (mediaMode == "video" && videoUrl.isBlank()) {
            return MerchantPayloadResult.Invalid("选了「视频」但还没选视频，请选一段，或切回「图片」")
        }
        if (images.isEmpty() && videoUrl.isBlank() && isNew) {
            return MerchantPayloadResult.Invalid("新建商品请至少上传一张商品图片或一段视频")
        }
        // The message text spells out 9, so it has to match MERCHANT_MAX_GOODS_IMAGES by hand.
        if (images.size > MERCHANT_MAX_GOODS_IMAGES) return MerchantPayloadResult.Invalid("商品图片最多 9 张")
        if (skus.isEmpty()) return MerchantPayloadResult.Invalid("至少需要一个规格")
        // 单规格时只允许一条 SKU。
        if (!isMultiSpec && skus.size != 1) {
            return MerchantPayloadResult.Invalid("单规格商品只能有一个规格，请检查规格设置")
        }

        // A blank field becomes 0 without being parsed. Non-blank text for which
        // merchantParseYuanToCents returns null ends the method with the matching Invalid.
        val freight = parseCentsOrZero(freightText) ?: return MerchantPayloadResult.Invalid("运费格式不对（最多两位小数）")
        val freeShipping = parseCentsOrZero(freeShippingText) ?: return MerchantPayloadResult.Invalid("包邮门槛格式不对（最多两位小数）")
        val limitPerUser = parseIntOrZero(limitPerUserText) ?: return MerchantPayloadResult.Invalid("每人限购只能填整数")
        val sort = parseIntOrZero(sortText) ?: return MerchantPayloadResult.Invalid("排序只能填整数")
        // Of the four optional numbers, only the purchase limit is checked for negatives; sort is
        // sent as entered.
        if (limitPerUser < 0) return MerchantPayloadResult.Invalid("每人限购不能为负数")

        val skusPayload = ArrayList<Map<String, Any?>>(skus.size)
        val usedKeys = HashSet<String>(skus.size)
        // With three SKUs the second is labelled "第 2 个规格"; with only one, the label is just "规格".
        skus.forEachIndexed { index, sku ->
            val label = if (skus.size > 1) "第 ${index + 1} 个规格" else "规格"
            val price = merchantParseYuanToCents(sku.priceText)
                ?: return MerchantPayloadResult.Invalid("$label 的售价没填或格式不对（最多两位小数）")
            // Unlike the selling price, a blank original price is set to 0 before the parser is
            // called.
            val originalPrice = if (sku.originalPriceText.isBlank()) 0L
            else merchantParseYuanToCents(sku.originalPriceText)
                ?: return MerchantPayloadResult.Invalid("$label 的划线价格式不对（最多两位小数）")
            val stock = parseIntOrZero(sku.stockText)
                ?: return MerchantPayloadResult.Invalid("$label 的库存只能填整数")
            if (stock < 0) return MerchantPayloadResult.Invalid("$label 的库存不能为负数")
            // In single mode the key is forced to "", which is safe because single mode has
            // already been limited to exactly one SKU.
            val specKey = if (isMultiSpec) sku.specKey else ""
            if (isMultiSpec && specKey.isBlank()) {
                return MerchantPayloadResult.Invalid("$label 缺少规格标识，请重新生成规格")
            }
            // HashSet.add returns false for a key already seen. For example, two SKUs keyed "a"
            // fail on the second one, and the message names that SKU's displayName.
            if (!usedKeys.add(specKey)) {
                return MerchantPayloadResult.Invalid("规格「${sku.displayName}」重复了")
            }
            skusPayload += buildMap {
                put("id", sku.id)
                // A blank specName falls back to displayName.
                put("spec_name", sku.specName.ifBlank { sku.displayName })
                put("spec_key", specKey)
                put("spec_image", sku.specImage.trim())
                put("price_cents", price)
                put("original_price_cents", originalPrice)
                put("stock", stock)
                // Any status other than 0 is sent as 1.
                put("status", if (sku.status == 0) 0 else 1)
            }
        }

        // 虚拟商品不收运费和包邮门槛，两者都传 0；实物商品照旧传表单里录入的值。
        val payloadMap = buildMap {
            put("category_id", categoryId)
            put("title", cleanTitle)
            put("subtitle", subtitle.trim())
            put("images", images)
            put("video_url", videoUrl.trim())
            put("goods_type", goodsType)
            // For physical goods the key is left out of the map entirely, not sent as an empty
            // value.
            if (isVirtual) put("virtual_deliver_mode", virtualDeliverMode)
            put("detail_html", merchantBlocksToHtml(detailBlocks))
            put("spec_mode", specMode)
            put("freight_cents", if (isVirtual) 0L else freight)
            put("free_shipping_threshold_cents", if (isVirtual) 0L else freeShipping)
            put("limit_per_user", limitPerUser)
            put("sort", sort)
            put("skus", skusPayload)
        }
        return MerchantPayloadResult.Ok(payloadMap)
    }

    /**
     * Trimming and format rules are left to merchantParseYuanToCents; this helper only maps blank
     * text to 0.
     */
    private fun parseCentsOrZero(text: String): Long? {
        if (text.isBlank()) return 0L
        return merchantParseYuanToCents(text)
    }

    /**
     * Trims before parsing, so " 12 " gives 12, while "1.5" or "12a" gives null.
     */
    private fun parseIntOrZero(text: String): Int? {
        if (text.isBlank()) return 0
        return text.trim().toIntOrNull()
    }
}

const val MERCHANT_MAX_GOODS_IMAGES = 9
const val MERCHANT_MAX_DETAIL_BLOCKS = 200

/**
 * Renders the blocks in list order: "h2" becomes a heading, "img" becomes an image tag, and any
 * other type becomes a paragraph. A block with blank text or URL is skipped by continue. For
 * example, blocks h2 "Hi", p "", img "a.png" give <h2>Hi</h2><img src="a.png">.
 */
fun merchantBlocksToHtml(blocks: List<MerchantBlockDraft>): String {
    if (blocks.isEmpty()) return ""
    val sb = StringBuilder()
    for (b in blocks) {
        when (b.type) {
            "h2" -> {
                val t = b.text.trim()
                if (t.isEmpty()) continue
                sb.append("<h2>").append(escapeHtmlText(t)).append("</h2>")
            }
            "img" -> {
                val u = b.url.trim()
                if (u.isEmpty()) continue
                sb.append("<img src=\"").append(escapeHtmlAttr(u)).append("\">")
            }
            else -> {
                val t = b.text.trim()
                if (t.isEmpty()) continue
                sb.append("<p>").append(escapeHtmlText(t)).append("</p>")
            }
        }
    }
    return sb.toString()
}

/**
 * Ampersands are replaced first; otherwise the "&" in "&lt;" would be escaped again into
 * "&amp;lt;".
 */
private fun escapeHtmlText(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/**
 * Quotes are replaced after the text escape, so the "&" of "&quot;" is not escaped again; a"b
 * becomes a&quot;b.
 */
private fun escapeHtmlAttr(s: String): String = escapeHtmlText(s).replace("\"", "&quot;")
