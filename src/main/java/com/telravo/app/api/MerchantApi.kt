/*
 * Wraps the merchant-side HTTP endpoints: each public method builds a path plus a query or body
 * map, sends it through one of five private verb helpers, and turns the returned ApiResponse into
 * a typed model, a short result message, or null. Every helper prefixes the path with /merchant
 * and reads the token from MerchantSession before sending. A 401, whether thrown as ApiException
 * or carried in the response code, clears the session and throws MerchantSessionExpiredException.
 * List reads go through degradeToList, which turns ordinary failures into an empty page or list,
 * while single-item reads and writes let errors propagate. Writes that only need the server
 * message go through mutate, which substitutes a default text when msg is blank.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MerchantActionResult
import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.api.model.MerchantAfterSalePage
import com.telravo.app.api.model.MerchantAfterSaleStats
import com.telravo.app.api.model.MerchantCardBatch
import com.telravo.app.api.model.MerchantCardImportResult
import com.telravo.app.api.model.MerchantCardPage
import com.telravo.app.api.model.MerchantCategory
import com.telravo.app.api.model.MerchantCommentPage
import com.telravo.app.api.model.MerchantGoods
import com.telravo.app.api.model.MerchantGoodsPage
import com.telravo.app.api.model.MerchantGoodsSaved
import com.telravo.app.api.model.MerchantGoodsSavedDto
import com.telravo.app.api.model.MerchantMe
import com.telravo.app.api.model.MerchantOrderPage
import com.telravo.app.api.model.MerchantSettlementPage
import com.telravo.app.api.model.MerchantStats
import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.api.model.MerchantWalletOverview
import com.telravo.app.api.model.MerchantWalletRecordPage
import com.telravo.app.api.model.MerchantWithdrawCreated
import com.telravo.app.api.model.MerchantWithdrawPage
import com.telravo.app.api.model.MerchantWithdrawResult
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.features.merchant.MerchantSession

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 商家端接口。
 *
 * 所有请求挂在 `/merchant` 前缀下，token 取自 [MerchantSession]；
 * 服务端返回 401 时清本地 session 并抛 [MerchantSessionExpiredException]。
 */
object MerchantApi {
    private const val TAG = "MerchantApi"

    /**
     * Prepended to every path by the verb helpers, so callers pass paths like /orders and the
     * request goes to /merchant/orders.
     */
    private const val PREFIX = "/merchant"

    /**
     * Prints only when AppConfig.App.debug is true. degradeToList uses it to record failures that
     * it otherwise hides from callers.
     */
    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    /**
     * Shown instead of the server text when that text is blank or exactly Invalid token.
     */
    private const val EXPIRED_FALLBACK_MSG = "商家端登录已过期，请重新验证"

    /** 命中 token 失效 → 清本地 session + 抛过期异常。 */
    private fun expire(serverMsg: String): Nothing {
        if (AppConfig.App.debug) println("🟡 [$TAG] merchant token 失效（服务端：$serverMsg），清本地 session")
        // The session is cleared before the throw, so the local session is gone regardless of how
        // the caller handles the exception.
        MerchantSession.clear()
        // Example: serverMsg "" or "Invalid token" yields EXPIRED_FALLBACK_MSG, while any other
        // non-blank text such as "account frozen" is passed through unchanged.
        throw MerchantSessionExpiredException(
            if (serverMsg.isBlank() || serverMsg == "Invalid token") EXPIRED_FALLBACK_MSG else serverMsg
        )
    }

    /**
     * Catches responses that arrive without an exception but carry code 401. Every verb helper
     * applies it through also after its try/catch, so both the thrown and the returned 401 end in
     * expire.
     */
    private fun guard(resp: ApiResponse) {
        if (resp.code == 401) expire(resp.msg)
    }

    /**
     * Evaluated as an argument to each ToolsRequest call, so an empty token raises the expired
     * exception before any request is made. The empty message passed to expire selects the
     * fallback text.
     */
    private fun requireToken(): String {
        val t = MerchantSession.token()
        if (t.isEmpty()) expire("")
        return t
    }

    /* ── 底层 HTTP（鉴权路由，token 取自 MerchantSession）── */

    internal suspend fun getJson(path: String, param: Map<String, String>? = null): ApiResponse =
        try {
            // Internal rather than private, so other code in the module can issue merchant GETs
            // with the same token and 401 handling. tokenOverride supplies the MerchantSession
            // token for this call.
            ToolsRequest.get("$PREFIX$path", param, false, tokenOverride = requireToken())
        } catch (e: ApiException) {
            // Only code 401 becomes session expiry. Any other ApiException, and any error that is
            // not an ApiException, propagates unchanged to the caller.
            if (e.code == 401) expire(e.serverMessage) else throw e
        }.also { guard(it) }

    private suspend fun postJson(path: String, data: Map<String, Any>? = null): ApiResponse =
        try {
            // Same try/catch/guard sequence as getJson, but it sends a body map instead of query
            // parameters.
            ToolsRequest.post("$PREFIX$path", data, false, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage) else throw e
        }.also { guard(it) }

    private suspend fun putJson(path: String, data: Map<String, Any>? = null): ApiResponse =
        try {
            // PUT variant of the same pattern. updateShopProfile and updateGoods use it.
            ToolsRequest.put("$PREFIX$path", data, false, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage) else throw e
        }.also { guard(it) }

    private suspend fun patchJson(path: String, data: Map<String, Any>? = null): ApiResponse =
        try {
            // PATCH variant of the same pattern. Only updateGoodsStatus uses it.
            ToolsRequest.patch("$PREFIX$path", data, false, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage) else throw e
        }.also { guard(it) }

    private suspend fun deleteJson(path: String, param: Map<String, String>? = null): ApiResponse =
        try {
            // DELETE variant of the same pattern. Like getJson, it takes string query parameters
            // rather than a body.
            ToolsRequest.delete("$PREFIX$path", param, false, tokenOverride = requireToken())
        } catch (e: ApiException) {
            if (e.code == 401) expire(e.serverMessage) else throw e
        }.also { guard(it) }

    // ── 个人资料 ────────────────────────────────────────────────────

    /** `GET /merchant/me` — 商家资料。data:null → null。 */
    suspend fun getMe(): MerchantMe? =
        getJson("/me").let { resp ->
            val element = resp.dataElement()
            // Comparing with JsonNull makes an explicit data:null return null instead of failing
            // to decode. Any other shape that does not match MerchantMe throws, because this read
            // is not wrapped in degradeToList.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantMe>(element)
        }

    /**
     * `PUT /merchant/shop` — 改店铺资料（desc/contact_phone/shop_logo，不含 shop_name）。
     * 至少传其一。
     */
    suspend fun updateShopProfile(
        shopDesc: String? = null,
        contactPhone: String? = null,
        shopLogo: String? = null,
    ): MerchantActionResult {
        // Only non-null arguments become fields. An empty string is still sent, unlike the blank
        // filtering done by the list methods.
        val form = buildMap<String, String> {
            if (shopDesc != null) put("shop_desc", shopDesc)
            if (contactPhone != null) put("contact_phone", contactPhone)
            if (shopLogo != null) put("shop_logo", shopLogo)
        }
        // Throws IllegalArgumentException before any request when all three arguments are null.
        require(form.isNotEmpty()) { "updateShopProfile 至少要有一项改动" }
        // The ifBlank fallback guarantees the returned message is never blank after a successful
        // call.
        return putJson("/shop", form).let { MerchantActionResult(it.msg.ifBlank { "保存成功" }) }
    }

    /** `POST /merchant/shop/name-change` — 提交改名申请；reason 为空白时不下发。 */
    suspend fun submitShopNameChange(shopName: String, reason: String = ""): MerchantActionResult =
        mutate("/shop/name-change", buildMap {
            // shop_name is always sent, even if blank; only reason is optional.
            put("shop_name", shopName)
            if (reason.isNotBlank()) put("reason", reason)
        })

    /** `GET /merchant/stats/overview` — 数据概览。 */
    suspend fun getStatsOverview(): MerchantStats? =
        getJson("/stats/overview").let { resp ->
            val element = resp.dataElement()
            // Same data:null handling as getMe. A mismatched shape throws to the caller.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantStats>(element)
        }

    // ── 订单 ────────────────────────────────────────────────────────────────────

    /** 订单列表（分页）；null 或空白的筛选参数不下发。 */
    suspend fun listOrders(
        status: String? = null,
        keyword: String? = null,
        start: String? = null,
        end: String? = null,
        afterSaleStatus: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantOrderPage {
        // page and page_size are always sent, with no range check. Each filter is left out when
        // null or blank. Example: status="" with keyword="abc" sends only page, page_size and
        // keyword.
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
            start?.takeIf { it.isNotBlank() }?.let { put("start", it) }
            end?.takeIf { it.isNotBlank() }?.let { put("end", it) }
            afterSaleStatus?.takeIf { it.isNotBlank() }?.let { put("after_sale_status", it) }
        }
        // Any failure other than cancellation or session expiry returns an empty
        // MerchantOrderPage, so the caller sees an empty list rather than an error. The detail
        // string goes only to the debug log.
        return degradeToList("订单列表", "status=$status, kw=$keyword", MerchantOrderPage()) {
            getJson("/orders", param = qs).decodeData(MerchantOrderPage.serializer())
        }
    }

    /** `POST /merchant/order-tabs/read` — 标记 Tab 已读。 */
    suspend fun markOrderTabRead(tab: String): MerchantActionResult =
        mutate("/order-tabs/read", mapOf("tab" to tab))

    /** `GET /merchant/orders/{id}` — 子订单详情。data:null→null。 */
    suspend fun getOrder(subOrderId: Long): MerchantSubOrder? =
        getJson("/orders/$subOrderId").let { resp ->
            val element = resp.dataElement()
            // A null result covers only an explicit data:null. An unknown id that produces an
            // error response still propagates as an exception.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantSubOrder>(element)
        }

    // ── 结算 / 钱包 ───────────────────────────────────────────────────────────

    /** 结算列表（分页）。 */
    suspend fun listSettlements(
        status: String? = null,
        keyword: String? = null,
        startDate: String? = null,
        endDate: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantSettlementPage {
        // Date filters use the keys start_date and end_date here, whereas listOrders sends start
        // and end.
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
            startDate?.takeIf { it.isNotBlank() }?.let { put("start_date", it) }
            endDate?.takeIf { it.isNotBlank() }?.let { put("end_date", it) }
        }
        return degradeToList("结算列表", "status=$status", MerchantSettlementPage()) {
            getJson("/settlements", param = qs).decodeData(MerchantSettlementPage.serializer())
        }
    }

    /** `GET /merchant/wallet` — 钱包总览。data:null→null。 */
    suspend fun getWallet(): MerchantWalletOverview? =
        getJson("/wallet").let { resp ->
            val element = resp.dataElement()
            // Same data:null-to-null rule as the other single-object reads.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantWalletOverview>(element)
        }

    /** 钱包流水；action_type 仅大于 0 时下发，不传=全部。 */
    suspend fun listWalletRecords(actionType: Int? = null, page: Int = 1, pageSize: Int = 15): MerchantWalletRecordPage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // Zero and negative values are treated like null. Example: actionType=0 sends no
            // action_type, which the KDoc defines as all records.
            actionType?.takeIf { it > 0 }?.let { put("action_type", it.toString()) }
        }
        // The detail records the raw actionType, including 0 or negative values that were not
        // sent.
        return degradeToList("钱包流水", "action_type=$actionType", MerchantWalletRecordPage()) {
            getJson("/wallet/records", param = qs).decodeData(MerchantWalletRecordPage.serializer())
        }
    }

    /** `POST /merchant/orders/{id}/ship` — 发货。 */
    suspend fun shipOrder(
        subOrderId: Long,
        expressCompany: String,
        expressNo: String,
    ): MerchantActionResult =
        mutate("/orders/$subOrderId/ship", mapOf("express_company" to expressCompany, "express_no" to expressNo))

    /** `POST /merchant/orders/{id}/remark` — 卖家备注。 */
    suspend fun remarkOrder(subOrderId: Long, remark: String): MerchantActionResult =
        mutate("/orders/$subOrderId/remark", mapOf("remark" to remark))

    /** `POST /merchant/orders/{id}/manual-deliver` — 手动补发。 */
    suspend fun manualDeliver(subOrderId: Long): MerchantActionResult =
        mutate("/orders/$subOrderId/manual-deliver")

    // ── 售后 ─────────────────────────────────────────────────────────────────

    /** 售后列表（分页）；null 或空白的筛选参数不下发。 */
    suspend fun listAfterSales(
        status: String? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantAfterSalePage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // Same blank filtering as listOrders, with only two filters here.
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
        }
        return degradeToList("售后列表", "status=$status, kw=$keyword", MerchantAfterSalePage()) {
            getJson("/after-sales", param = qs).decodeData(MerchantAfterSalePage.serializer())
        }
    }

    /** `GET /merchant/after-sales/{id}` — 单条售后。data:null→null。 */
    suspend fun getAfterSale(id: Long): MerchantAfterSale? =
        getJson("/after-sales/$id").let { resp ->
            val element = resp.dataElement()
            // Decoding errors on a non-null data propagate here; only list reads are softened.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantAfterSale>(element)
        }

    /** `POST /merchant/after-sales/{id}/approve` — 同意售后；returnAddress 非空白时附带退货信息。 */
    suspend fun approveAfterSale(
        id: Long,
        remark: String = "",
        returnAddress: String = "",
        returnContactName: String = "",
        returnContactPhone: String = "",
    ): MerchantActionResult =
        mutate("/after-sales/$id/approve", buildMap {
            // remark is always sent, even when empty.
            put("remark", remark)
            // The three return fields travel together. Contact name and phone are dropped when no
            // address is given, and are sent even if blank when an address is present.
            if (returnAddress.isNotBlank()) {
                put("return_address", returnAddress)
                put("return_contact_name", returnContactName)
                put("return_contact_phone", returnContactPhone)
            }
        })

    /** `POST /merchant/after-sales/{id}/confirm-return` — 确认用户退货。 */
    suspend fun confirmAfterSaleReturn(id: Long): MerchantActionResult =
        mutate("/after-sales/$id/confirm-return", emptyMap())

    /** `POST /merchant/after-sales/{id}/reject` — 驳回售后。 */
    suspend fun rejectAfterSale(id: Long, reason: String): MerchantActionResult =
        mutate("/after-sales/$id/reject", mapOf("reason" to reason))

    /** `GET /merchant/after-sales-stats` — 售后统计。 */
    suspend fun getAfterSaleStats(): MerchantAfterSaleStats? =
        getJson("/after-sales-stats").let { resp ->
            val element = resp.dataElement()
            // Returns null only for data:null. Stats are not softened to an empty value on
            // failure.
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantAfterSaleStats>(element)
        }

    // ── 提现 ─────────────────────────────────────────────────────────────────

    /** `POST /merchant/withdraws` — 申请提现（金额单位：分）。 */
    suspend fun createWithdraw(
        amountCents: Long,
        accountType: String,
        accountName: String,
        accountNo: String,
        bankName: String = "",
    ): MerchantWithdrawResult =
        postJson(
            "/withdraws",
            mapOf(
                "amount_cents" to amountCents,
                "account_type" to accountType,
                "account_name" to accountName,
                "account_no" to accountNo,
                "bank_name" to bankName,
            ),
        ).let { resp ->
            val element = resp.dataElement()
            // With data:null, created stays null and the call still succeeds.
            val created = if (element is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<MerchantWithdrawCreated>(element)
            // message falls back to a default submit text when msg is blank. withdrawNo becomes ""
            // through orEmpty when no data came back, so an empty withdrawNo means the server sent
            // none.
            MerchantWithdrawResult(
                message = resp.msg.ifBlank { "提现申请已提交" },
                withdrawNo = created?.withdrawNo.orEmpty(),
            )
        }

    /** 提现列表（分页；不传 status=全部）。 */
    suspend fun listWithdraws(status: String? = null, page: Int = 1, pageSize: Int = 15): MerchantWithdrawPage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // A null or blank status sends no filter, which the KDoc defines as all withdrawals.
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
        }
        return degradeToList("提现记录", "status=$status", MerchantWithdrawPage()) {
            getJson("/withdraws", param = qs).decodeData(MerchantWithdrawPage.serializer())
        }
    }

    // ── 商品 / 卡密 / 评价 / 分类 ────────────────────────────────────────────────

    /** 我的商品列表（分页）；null、空白或非正数的筛选参数不下发。 */
    suspend fun listGoods(
        keyword: String? = null,
        categoryId: Long? = null,
        goodsType: String? = null,
        status: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantGoodsPage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
            // categoryId of 0 or below is left out, so 0 behaves the same as null (no category
            // filter).
            categoryId?.takeIf { it > 0 }?.let { put("category_id", it.toString()) }
            goodsType?.takeIf { it.isNotBlank() }?.let { put("goods_type", it) }
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
        }
        return degradeToList(
            "商品列表",
            "kw=$keyword type=$goodsType status=$status",
            MerchantGoodsPage(),
        ) {
            // The failure fallback is an empty MerchantGoodsPage, the same policy as the other
            // paged lists.
            getJson("/goods", param = qs).decodeData(MerchantGoodsPage.serializer())
        }
    }

    /** `GET /merchant/goods/{id}` — 商品详情；data:null→null。 */
    suspend fun getGoods(goodsId: Long): MerchantGoods? =
        getJson("/goods/$goodsId").let { resp ->
            val element = resp.dataElement()
            if (element is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MerchantGoods>(element)
        }

    /**
     * 卡密列表（分页）。
     * goods_id/sku_id 为 null 或非正数时不下发；status/batch_no 为 null 或空白时不下发。
     */
    suspend fun listCards(
        goodsId: Long? = null,
        skuId: Long? = null,
        status: String? = null,
        batchNo: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantCardPage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            // Ids of 0 or below are skipped, matching the KDoc rule. Status and batch_no use blank
            // checks instead.
            goodsId?.takeIf { it > 0 }?.let { put("goods_id", it.toString()) }
            skuId?.takeIf { it > 0 }?.let { put("sku_id", it.toString()) }
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            batchNo?.takeIf { it.isNotBlank() }?.let { put("batch_no", it) }
        }
        return degradeToList(
            "卡密列表",
            "goods=$goodsId sku=$skuId status=$status batch=$batchNo",
            MerchantCardPage(),
        ) {
            getJson("/cards", param = qs).decodeData(MerchantCardPage.serializer())
        }
    }

    /** 卡密批次列表；无分页。 */
    suspend fun listCardBatches(goodsId: Long? = null, skuId: Long? = null): List<MerchantCardBatch> {
        // No page or page_size here. With both ids null or non-positive the map is empty, and the
        // request carries no filters.
        val qs = buildMap<String, String> {
            goodsId?.takeIf { it > 0 }?.let { put("goods_id", it.toString()) }
            skuId?.takeIf { it > 0 }?.let { put("sku_id", it.toString()) }
        }
        return degradeToList("卡密批次", "goods=$goodsId sku=$skuId", emptyList()) {
            // decodeList expects data to be a JSON array. Any other shape, including data:null,
            // throws, and degradeToList then returns emptyList().
            getJson("/cards/batches", param = qs).decodeList(MerchantCardBatch.serializer())
        }
    }

    /** `POST /merchant/cards/import` — 批量导入卡密；data:null 时返回空结果。 */
    suspend fun importCards(
        goodsId: Long,
        skuId: Long,
        text: String,
        remark: String = "",
    ): MerchantCardImportResult =
        postJson(
            "/cards/import",
            buildMap<String, Any> {
                // The map is typed Map<String, Any> because the ids go in as Long values alongside
                // the String fields.
                put("goods_id", goodsId)
                put("sku_id", skuId)
                put("text", text)
                // remark is left out when blank, while text is always sent as given.
                if (remark.isNotBlank()) put("remark", remark)
            },
        ).let { resp ->
            val element = resp.dataElement()
            val result = if (element is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<MerchantCardImportResult>(element)
            // A null result becomes a default MerchantCardImportResult, so callers never get null
            // from this method. A non-null data that does not match the model still throws.
            result ?: MerchantCardImportResult()
        }

    /** `POST /merchant/cards/{id}/invalidate` — 作废单张卡密。 */
    suspend fun invalidateCard(cardId: Long): MerchantActionResult =
        mutate("/cards/$cardId/invalidate")

    /** `POST /merchant/cards/batch/{batchNo}/invalidate` — 作废整批卡密。 */
    suspend fun invalidateCardBatch(batchNo: String): MerchantActionResult =
        mutate("/cards/batch/$batchNo/invalidate")

    /**
     * 评价列表（分页）。
     * status/keyword 空白不下发；goods_id 仅正数时下发；rating 仅 1..5 时下发。
     */
    suspend fun listComments(
        status: String? = null,
        goodsId: Long? = null,
        rating: Int? = null,
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 15,
    ): MerchantCommentPage {
        val qs = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            status?.takeIf { it.isNotBlank() }?.let { put("status", it) }
            goodsId?.takeIf { it > 0 }?.let { put("goods_id", it.toString()) }
            // Ratings outside 1..5, such as 0 or 6, are dropped rather than sent, so they mean no
            // rating filter.
            rating?.takeIf { it in 1..5 }?.let { put("rating", it.toString()) }
            keyword?.takeIf { it.isNotBlank() }?.let { put("keyword", it) }
        }
        return degradeToList(
            "评价列表",
            "status=$status rating=$rating kw=$keyword",
            MerchantCommentPage(),
        ) {
            getJson("/comments", param = qs).decodeData(MerchantCommentPage.serializer())
        }
    }

    /** 商家可选商品分类；无分页。 */
    suspend fun listCategories(): List<MerchantCategory> =
        degradeToList("商品分类", "不分页", emptyList()) {
            // The data must be an array. Any failure other than cancellation or expiry yields an
            // empty category list.
            getJson("/categories").decodeList(MerchantCategory.serializer())
        }

    /** `POST /merchant/goods` — 创建商品；data:null 时 id=0、status=-1。 */
    suspend fun createGoods(payload: Map<String, Any>): MerchantGoodsSaved =
        postJson("/goods", payload).let { resp ->
            val element = resp.dataElement()
            // Decodes into the DTO first, then maps it to the public MerchantGoodsSaved below.
            val saved = if (element is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement<MerchantGoodsSavedDto>(element)
            // With data:null the result carries id 0 and status -1 as markers that no saved record
            // came back. message falls back to a creation text.
            MerchantGoodsSaved(
                id = saved?.id ?: 0L,
                status = saved?.status ?: -1,
                message = resp.msg.ifBlank { "商品已创建" },
            )
        }

    /** `PUT /merchant/goods/{id}` — 保存商品；上下架走 [updateGoodsStatus]。 */
    suspend fun updateGoods(goodsId: Long, payload: Map<String, Any>): MerchantGoodsSaved {
        // 保存不改上下架状态，去掉 payload 里的 status
        val body = payload.toMutableMap().apply { remove("status") }
        // body is a new map made by toMutableMap, so the caller's payload still contains status
        // after this call.
        val resp = putJson("/goods/$goodsId", body)
        val element = resp.dataElement()
        val saved = if (element is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement<MerchantGoodsSavedDto>(element)
        // status is fixed at -1 because this save never changes listing state. id falls back to
        // goodsId when data is null, whereas createGoods falls back to 0.
        return MerchantGoodsSaved(
            id = saved?.id ?: goodsId,
            status = -1,
            message = resp.msg.ifBlank { "保存成功" },
        )
    }

    /** `PATCH /merchant/goods/{id}/status` — 上下架；status 只能是 0 或 1。 */
    suspend fun updateGoodsStatus(goodsId: Long, status: Int): MerchantActionResult {
        // Checked before the request, so any other value, such as 2, throws
        // IllegalArgumentException without contacting the server.
        require(status == 0 || status == 1) { "status 只能是 0 或 1" }
        // Sent as PATCH with an Int body value. This is the only route for status, since
        // updateGoods strips it from its payload.
        return patchJson("/goods/$goodsId/status", mapOf("status" to status)).let {
            MerchantActionResult(it.msg.ifBlank { "操作成功" })
        }
    }

    /** `DELETE /merchant/goods/{id}` — 删除商品。 */
    suspend fun deleteGoods(goodsId: Long): MerchantActionResult =
        deleteJson("/goods/$goodsId").let {
            // The server msg is used when present; otherwise a fixed deletion text is used.
            MerchantActionResult(it.msg.ifBlank { "已删除" })
        }

    /** 写操作 POST：返回服务端 msg，为空白时用默认文案。 */
    private suspend fun mutate(path: String, data: Map<String, Any>? = null): MerchantActionResult =
        postJson(path, data).let { MerchantActionResult(it.msg.ifBlank { "操作成功" }) }

    /**
     * 非关键列表读取的降级：协程取消（[CancellationException]）与会话过期
     * （[MerchantSessionExpiredException]）原样抛出；其他异常记日志后返回 [empty]。
     */
    /** data 解码为 [serializer] 的类型；data 为 null 或形状不符时抛出，由 degradeToList 兜底 */
    private fun <T> ApiResponse.decodeData(serializer: KSerializer<T>): T =
        jsonParser.decodeFromJsonElement(serializer, dataElement())

    /** data 为数组时逐项解码 */
    private fun <T> ApiResponse.decodeList(serializer: KSerializer<T>): List<T> =
        jsonParser.decodeFromJsonElement(ListSerializer(serializer), dataElement())

    /**
     * Catch order matters. CancellationException and MerchantSessionExpiredException are rethrown
     * first, so the broader ApiException and Exception clauses below never swallow them, whatever
     * their supertypes.
     */
    private suspend fun <T> degradeToList(
        what: String,
        detail: String,
        empty: T,
        block: suspend () -> T,
    ): T = try {
        // block covers both the request and the decode, so HTTP errors and errors from decodeData
        // or decodeList all reach the catches below.
        block()
    } catch (e: CancellationException) {
        throw e // 作用域被取消，必须向上传播
    } catch (e: MerchantSessionExpiredException) {
        throw e // token 失效，不得转成空态
    } catch (e: ApiException) {
        // A non-401 ApiException is logged with its business code and server message, then the
        // caller's empty value is returned, for example an empty MerchantOrderPage.
        log("$what 加载失败（业务码 ${e.code}）: $detail, ${e.serverMessage}")
        empty
    } catch (e: Exception) {
        // Any other exception, such as a decode failure when data is null or has the wrong shape,
        // is logged with its message and also yields empty.
        log("$what 加载失败: $detail, ${e.message}")
        empty
    }
}
