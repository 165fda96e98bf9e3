/*
 * Wraps the /shop backend endpoints as suspend functions on a stateless singleton: categories and
 * goods, cart, addresses, orders and payment, after-sales, comments, service sessions and notices.
 * Each function builds its query map or request body, sends it through ToolsRequest, then reads
 * resp.dataElement(). A JsonNull payload becomes an empty model or null; any other payload is
 * decoded with the response's own jsonParser. Reads wrapped in try/catch log the failure through
 * the debug-only log helper and return an empty or null result, while the unwrapped calls let
 * exceptions reach the caller. Only constants are kept between calls, so the calls can run in any
 * order.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ShopAddressList
import com.telravo.app.api.model.ShopAfterSale
import com.telravo.app.api.model.ShopAfterSaleApplied
import com.telravo.app.api.model.ShopAfterSaleList
import com.telravo.app.api.model.ShopCartAdded
import com.telravo.app.api.model.ShopCartData
import com.telravo.app.api.model.ShopCategoryList
import com.telravo.app.api.model.ShopCommentCreated
import com.telravo.app.api.model.ShopCommentList
import com.telravo.app.api.model.ShopCommentReplyList
import com.telravo.app.api.model.ShopGoodsDetail
import com.telravo.app.api.model.ShopGoodsList
import com.telravo.app.api.model.ShopLogistics
import com.telravo.app.api.model.ShopMerchantPage
import com.telravo.app.api.model.ShopMyCommentList
import com.telravo.app.api.model.ShopNoticePage
import com.telravo.app.api.model.ShopOrder
import com.telravo.app.api.model.ShopOrderCreated
import com.telravo.app.api.model.ShopOrderList
import com.telravo.app.api.model.ShopOverdueCancelResult
import com.telravo.app.api.model.ShopPayResult
import com.telravo.app.api.model.ShopSearchHints
import com.telravo.app.api.model.ShopServiceSession
import com.telravo.app.api.model.ShopSyncPayResult
import com.telravo.app.api.model.ShopUserGoods
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonNull

/**
 * 商城接口。前缀 /shop。
 */
object ShopApi {

    /**
     * Base path for every endpoint built below; changing it moves all requests at once.
     */
    private const val PREFIX = "/shop"
    private const val TAG = "ShopApi"

    /**
     * Prints to standard output only when AppConfig.App.debug is true, so the catch blocks that
     * call it are silent otherwise.
     */
    private fun log(msg: String) {
        if (AppConfig.App.debug) {
            println("\uD83D\uDFE2 [$TAG] $msg")  // 🟢 商城绿色标识
        }
    }

    // 分类

    /**
     * 商城分类列表。失败返回空列表。
     */
    suspend fun getCategories(showError: Boolean = false): ShopCategoryList {
        // CancellationException is rethrown before the generic catch so a cancelled coroutine
        // stops instead of being turned into an empty list. Every other failure, including a
        // decode error, yields an empty ShopCategoryList. The same pattern is repeated in the
        // other wrapped reads.
        return try {
            val resp = ToolsRequest.get("$PREFIX/categories", showError = showError)
            // A JsonNull payload makes the if-expression null and the elvis replaces it with the
            // empty default, so callers never receive null here.
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopCategoryList.serializer(), dataElem))
                ?: ShopCategoryList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("分类加载失败: ${e.message}"); ShopCategoryList() }
    }

    // ---- 商品 ----

    /**
     * 搜索提示词。失败降级空列表。
     */
    suspend fun getSearchHints(limit: Int = 6): List<String> {
        return try {
            // The limit is sent as a string query value; the default of 6 goes out even when the
            // caller passes nothing.
            val params = mapOf("limit" to limit.toString())
            // showError is fixed to false here and callers cannot override it, unlike most reads
            // in this object.
            val resp = ToolsRequest.get("$PREFIX/search-hints", param = params, showError = false)
            val dataElem = resp.dataElement()
            val hints = if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopSearchHints.serializer(), dataElem)
            // Only the list field of the decoded hints is returned; a JsonNull payload gives an
            // empty list.
            hints?.list ?: emptyList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("搜索提示词加载失败: ${e.message}"); emptyList() }
    }

    /**
     * 商品列表。
     *
     * @param categoryId null 或 <= 0 = 不过滤
     * @param merchantId null 或 <= 0 = 不过滤
     * @param keyword 为空则不传
     * @param sort 为空则不传
     */
    suspend fun getGoods(
        categoryId: Long? = null,
        merchantId: Long? = null,
        keyword: String? = null,
        sort: String? = null,
        rotate: Boolean = false,
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = true
    ): ShopGoodsList {
        return try {
            // page and page_size are always sent, and filters only when they carry a value.
            // Example: categoryId=0, merchantId=null, keyword="  ", sort=null, rotate=true, page=2
            // sends page=2, page_size=15, rotate=batch.
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // Zero and negative ids are treated like null, so callers can pass 0 to mean no
                // category or merchant filter.
                if (categoryId != null && categoryId > 0) put("category_id", categoryId.toString())
                if (merchantId != null && merchantId > 0) put("merchant_id", merchantId.toString())
                // isNullOrBlank also drops whitespace-only keywords; a non-blank keyword is sent
                // as given, without trimming.
                if (!keyword.isNullOrBlank()) put("keyword", keyword)
                if (!sort.isNullOrBlank()) put("sort", sort)
                // 「换一批」
                if (rotate) put("rotate", "batch")
            }
            val resp = ToolsRequest.get("$PREFIX/goods", param = params, showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopGoodsList.serializer(), dataElem))
                ?: ShopGoodsList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // The filter values go into the log to tell failed queries apart; the caller still
            // only receives an empty ShopGoodsList.
            log("商品列表加载失败: cat=$categoryId, mid=$merchantId, kw=$keyword, ${e.message}")
            ShopGoodsList()
        }
    }

    /**
     * 用户商品列表。userId 为空直接返回空结果。
     */
    suspend fun getUserGoods(
        userId: String,
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = true
    ): ShopUserGoods {
        // A blank userId would leave an empty path segment, so the empty model is returned without
        // any request.
        if (userId.isBlank()) return ShopUserGoods()
        return try {
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
            val resp = ToolsRequest.get(
                "$PREFIX/user/${userId}/goods",
                param = params,
                showError = showError
            )
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopUserGoods.serializer(), dataElem))
                ?: ShopUserGoods()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("用户商品列表加载失败: userId=$userId, ${e.message}"); ShopUserGoods() }
    }

    /**
     * 商品详情。
     */
    suspend fun getGoodsDetail(goodsId: Long, showError: Boolean = false): ShopGoodsDetail {
        // No try/catch here: request and decode exceptions propagate to the caller, while a
        // JsonNull payload gives an empty ShopGoodsDetail.
        val resp = ToolsRequest.get("$PREFIX/goods/${goodsId}", showError = showError)
        val dataElem = resp.dataElement()
        return if (dataElem is JsonNull) ShopGoodsDetail()
        else resp.jsonParser.decodeFromJsonElement(ShopGoodsDetail.serializer(), dataElem)
            ?: ShopGoodsDetail()
    }

    /**
     * 评价列表。
     *
     * @param rating "" = 全部
     */
    suspend fun getComments(
        goodsId: Long,
        rating: String = "",
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false
    ): ShopCommentList {
        return try {
            // A blank rating, the default, omits the parameter and so requests every rating; any
            // other value is sent verbatim.
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                if (rating.isNotBlank()) put("rating", rating)
            }
            val resp = ToolsRequest.get(
                "$PREFIX/goods/${goodsId}/comments",
                param = params,
                showError = showError
            )
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopCommentList.serializer(), dataElem))
                ?: ShopCommentList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("评价加载失败: goodsId=$goodsId, ${e.message}"); ShopCommentList()
        }
    }

    /**
     * 商家店铺页。keyword 为空则不传。
     */
    suspend fun getMerchantPage(
        merchantId: Long,
        keyword: String = "",
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false
    ): ShopMerchantPage {
        // Built outside any try, so failures of the request or of decoding reach the caller rather
        // than becoming an empty page.
        val params = buildMap<String, String> {
            put("page", page.toString())
            put("page_size", pageSize.toString())
            if (keyword.isNotBlank()) put("keyword", keyword)
        }
        val resp = ToolsRequest.get(
            "$PREFIX/merchants/${merchantId}",
            param = params,
            showError = showError
        )
        val dataElem = resp.dataElement()
        // A JsonNull payload yields an empty ShopMerchantPage.
        return if (dataElem is JsonNull) ShopMerchantPage()
        else resp.jsonParser.decodeFromJsonElement(ShopMerchantPage.serializer(), dataElem)
            ?: ShopMerchantPage()
    }

    // ---- 购物车 ----

    /** 购物车。失败返回空数据。 */
    suspend fun getCart(showError: Boolean = false): ShopCartData {
        return try {
            // Same fallback as the other wrapped reads: any non-cancellation failure returns an
            // empty ShopCartData.
            val resp = ToolsRequest.get("$PREFIX/cart", showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopCartData.serializer(), dataElem))
                ?: ShopCartData()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("购物车加载失败: ${e.message}"); ShopCartData() }
    }

    /**
     * 加入购物车。data 为空时返回 null。
     */
    suspend fun addCart(
        goodsId: Long,
        skuId: Long,
        quantity: Int = 1,
        showError: Boolean = true
    ): ShopCartAdded? {
        // Ids and quantity are sent as numbers in the POST body, not as strings like the GET query
        // maps.
        val params = mapOf("goods_id" to goodsId, "sku_id" to skuId, "quantity" to quantity)
        val resp = ToolsRequest.post("$PREFIX/cart", params, showError = showError)
        val dataElem = resp.dataElement()
        // Returns null for a JsonNull payload; exceptions are not caught, so the caller must
        // handle them.
        return if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopCartAdded.serializer(), dataElem)
    }

    /** 修改购物车行数量。 */
    suspend fun updateCartQuantity(cartId: Long, quantity: Int, showError: Boolean = true): Boolean {
        // Only the success flag is returned and the payload is ignored; exceptions propagate.
        val resp = ToolsRequest.put("$PREFIX/cart/${cartId}",
            mapOf("quantity" to quantity), showError = showError)
        return resp.isSuccess
    }

    /** 删除单行购物车。 */
    suspend fun deleteCart(cartId: Long, showError: Boolean = true): Boolean {
        // Removes one cart row by id; only the success flag is returned.
        val resp = ToolsRequest.delete("$PREFIX/cart/${cartId}", showError = showError)
        return resp.isSuccess
    }

    /** 批量清除购物车。 */
    suspend fun clearCart(ids: List<Long> = emptyList(), showError: Boolean = true): Boolean {
        // The ids list is always sent, so the default empty list goes out as an empty ids array.
        val resp = ToolsRequest.post("$PREFIX/cart/clear", mapOf("ids" to ids), showError = showError)
        return resp.isSuccess
    }

    // ---- 收货地址 ----

    /** 地址列表。失败返回空列表。 */
    suspend fun getAddresses(showError: Boolean = false): ShopAddressList {
        return try {
            // Any non-cancellation failure returns an empty ShopAddressList.
            val resp = ToolsRequest.get("$PREFIX/addresses", showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopAddressList.serializer(), dataElem))
                ?: ShopAddressList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("地址加载失败: ${e.message}"); ShopAddressList() }
    }

    /** 新增地址。返回新建 id（data.id）；成功但无 id 返回 0；失败返回 null。 */
    suspend fun createAddress(
        receiverName: String,
        receiverPhone: String,
        province: String,
        city: String,
        district: String,
        detail: String,
        postalCode: String = "",
        isDefault: Int = 0,
        showError: Boolean = true
    ): Long? {
        // The body comes from addressBody, shared with updateAddress, so both send the same field
        // names.
        val resp = ToolsRequest.post(
            "$PREFIX/addresses",
            addressBody(receiverName, receiverPhone, province, city, district, detail, postalCode, isDefault),
            showError = showError
        )
        val dataElem = resp.dataElement()
        // The payload is decoded as a String-to-Long map and only id is read; any other key must
        // also hold a Long or decoding throws, and that exception is not caught here.
        val id = if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(
            MapSerializer(String.serializer(), Long.serializer()), dataElem
        )?.get("id")
        // Three outcomes: data {"id": 42} returns 42; no id but resp.isSuccess returns 0;
        // otherwise null. Callers must test for 0L and null separately.
        if (id != null) return id
        return if (resp.isSuccess) 0L else null
    }

    /** 编辑地址（全量保存）。 */
    suspend fun updateAddress(
        addressId: Long,
        receiverName: String,
        receiverPhone: String,
        province: String,
        city: String,
        district: String,
        detail: String,
        postalCode: String = "",
        isDefault: Int = 0,
        showError: Boolean = true
    ): Boolean =
        ToolsRequest.put("$PREFIX/addresses/${addressId}",
            addressBody(receiverName, receiverPhone, province, city, district, detail, postalCode, isDefault),
            showError = showError).isSuccess

    /** 删除地址。 */
    suspend fun deleteAddress(addressId: Long, showError: Boolean = true): Boolean =
        ToolsRequest.delete("$PREFIX/addresses/${addressId}", showError = showError).isSuccess

    /** 设为默认地址。 */
    suspend fun setDefaultAddress(addressId: Long, showError: Boolean = true): Boolean =
        ToolsRequest.post("$PREFIX/addresses/${addressId}/default", showError = showError).isSuccess

    /**
     * Every field is always present, postal_code even when empty, and is_default is sent as an
     * integer flag rather than a boolean.
     */
    private fun addressBody(
        receiverName: String, receiverPhone: String,
        province: String, city: String, district: String, detail: String,
        postalCode: String, isDefault: Int
    ): Map<String, Any> = mapOf(
        "receiver_name" to receiverName,
        "receiver_phone" to receiverPhone,
        "province" to province,
        "city" to city,
        "district" to district,
        "detail" to detail,
        "postal_code" to postalCode,
        "is_default" to isDefault
    )

    // ---- 下单 ----

    /**
     * 创建订单。items 为 (skuId, quantity) 列表，为空时不传。
     */
    suspend fun createOrder(
        source: String,
        items: List<Pair<Long, Int>> = emptyList(),
        addressId: Long = 0,
        userRemark: String = "",
        showError: Boolean = true
    ): ShopOrderCreated? {
        // source, address_id and user_remark are always sent, so the defaults go out as
        // address_id=0 and an empty remark.
        val body = buildMap<String, Any> {
            put("source", source)
            put("address_id", addressId)
            put("user_remark", userRemark)
            if (items.isNotEmpty()) {
                // Each (skuId, quantity) pair becomes an object: listOf(11L to 2) sends
                // items=[{sku_id:11, quantity:2}]. An empty list leaves items out of the body
                // entirely.
                put("items", items.map { (skuId, qty) -> mapOf("sku_id" to skuId, "quantity" to qty) })
            }
        }
        val resp = ToolsRequest.post("$PREFIX/orders", body, showError = showError)
        val dataElem = resp.dataElement()
        // Returns null for a JsonNull payload; exceptions propagate.
        return if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopOrderCreated.serializer(), dataElem)
    }

    // ---- 订单 ----

    /**
     * 我的订单列表。status 为空或 "all" 时不传 status。
     */
    suspend fun getOrders(
        status: String = "all",
        keyword: String = "",
        merchantId: Long? = null,
        page: Int = 1,
        pageSize: Int = 10,
        showError: Boolean = false
    ): ShopOrderList {
        return try {
            // The default status "all" and a blank status both omit the filter; merchantId is
            // added only when positive, and keyword only when non-blank.
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                if (status.isNotBlank() && status != "all") put("status", status)
                if (keyword.isNotBlank()) put("keyword", keyword)
                if (merchantId != null && merchantId > 0) put("merchant_id", merchantId.toString())
            }
            val resp = ToolsRequest.get("$PREFIX/orders", param = params, showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopOrderList.serializer(), dataElem))
                ?: ShopOrderList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Any non-cancellation failure returns an empty ShopOrderList; merchantId is not
            // included in this log line.
            log("订单列表加载失败: status=$status, keyword=$keyword, ${e.message}"); ShopOrderList()
        }
    }

    /** 订单详情。 */
    suspend fun getOrder(orderId: Long, showError: Boolean = false): ShopOrder {
        // Not wrapped: exceptions propagate, and a JsonNull payload gives an empty ShopOrder.
        val resp = ToolsRequest.get("$PREFIX/orders/${orderId}", showError = showError)
        val dataElem = resp.dataElement()
        return if (dataElem is JsonNull) ShopOrder()
        else resp.jsonParser.decodeFromJsonElement(ShopOrder.serializer(), dataElem) ?: ShopOrder()
    }

    /** 取消订单，reason 可为空。 */
    suspend fun cancelOrder(orderId: Long, reason: String = "", showError: Boolean = true): Boolean {
        // reason is always in the body, even when empty.
        val resp = ToolsRequest.post(
            "$PREFIX/orders/${orderId}/cancel",
            mapOf("reason" to reason),
            showError = showError
        )
        return resp.isSuccess
    }

    /** 对订单发起支付。payPwd 为空则不传。 */
    suspend fun pay(
        orderId: Long,
        payType: String,
        payPwd: String? = null,
        showError: Boolean = true
    ): ShopPayResult? {
        // pay_pwd is dropped only when null or empty; isNullOrEmpty is used, so a whitespace-only
        // password is still sent.
        val body = buildMap<String, Any> {
            put("pay_type", payType)
            if (!payPwd.isNullOrEmpty()) put("pay_pwd", payPwd)
        }
        val resp = ToolsRequest.post("$PREFIX/orders/${orderId}/pay", body, showError = showError)
        val dataElem = resp.dataElement()
        // Returns null for a JsonNull payload; request and decode exceptions propagate to the
        // caller.
        return if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopPayResult.serializer(), dataElem)
    }

    /**
     * 支付后查单同步支付状态。失败返回 null。
     */
    suspend fun syncPay(orderId: Long, showError: Boolean = false): ShopSyncPayResult? {
        return try {
            // Posts with no body. Any failure is logged and mapped to null, the same value as a
            // JsonNull payload, so callers cannot tell the two apart.
            val resp = ToolsRequest.post("$PREFIX/orders/${orderId}/sync-pay", showError = showError)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopSyncPayResult.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("查单失败: orderId=$orderId, ${e.message}"); null }
    }

    /**
     * 确认收货（子单粒度）。
     */
    suspend fun confirmSubOrder(subOrderId: Long, showError: Boolean = true): Boolean {
        // Confirmation works per sub-order id, not per order id; only the success flag is
        // returned.
        val resp = ToolsRequest.post("$PREFIX/sub-orders/${subOrderId}/confirm", showError = showError)
        return resp.isSuccess
    }

    /**
     * 物流查询。data 为空或失败 → null。
     */
    suspend fun getLogistics(subOrderId: Long, showError: Boolean = false): ShopLogistics? {
        return try {
            // Like syncPay, a failure and a JsonNull payload both return null.
            val resp = ToolsRequest.get("$PREFIX/sub-orders/${subOrderId}/logistics", showError = showError)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopLogistics.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("物流查询失败: subOrderId=$subOrderId, ${e.message}"); null }
    }

    /**
     * 申请售后（子单粒度）。type 默认 "refund_only"。
     */
    suspend fun applyAfterSale(
        subOrderId: Long,
        reason: String,
        type: String = "refund_only",
        description: String = "",
        images: List<String> = emptyList(),
        showError: Boolean = true
    ): ShopAfterSaleApplied? {
        // All fields are always sent; description defaults to empty, images to an empty array and
        // type to refund_only.
        val body = mapOf(
            "sub_order_id" to subOrderId,
            "type" to type,
            "reason" to reason,
            "description" to description,
            "images" to images,
        )
        val resp = ToolsRequest.post("$PREFIX/after-sales", body, showError = showError)
        val dataElem = resp.dataElement()
        return if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopAfterSaleApplied.serializer(), dataElem)
    }

    /** 退货登记（物流公司 + 单号）。 */
    suspend fun submitAfterSaleReturn(
        afterSaleId: Long,
        company: String,
        no: String,
        showError: Boolean = true
    ): Boolean {
        val body = mapOf("company" to company, "no" to no)
        // Both fields are sent even when blank; only the success flag is returned and exceptions
        // propagate.
        val resp = ToolsRequest.post("$PREFIX/after-sales/${afterSaleId}/return", body, showError = showError)
        return resp.isSuccess
    }

    /**
     * 我的售后列表。status 为空或 "all" 时不传 status；keyword 为空则不传。
     */
    suspend fun getAfterSales(
        status: String = "",
        keyword: String = "",
        page: Int = 1,
        pageSize: Int = 10,
        showError: Boolean = false
    ): ShopAfterSaleList {
        return try {
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                // status defaults to "" here rather than "all" as in getOrders, but both values
                // omit the filter.
                if (status.isNotBlank() && status != "all") put("status", status)
                if (keyword.isNotBlank()) put("keyword", keyword)
            }
            val resp = ToolsRequest.get("$PREFIX/after-sales", param = params, showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopAfterSaleList.serializer(), dataElem))
                ?: ShopAfterSaleList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("售后列表加载失败: status=$status, keyword=$keyword, ${e.message}"); ShopAfterSaleList()
        }
    }

    /** 售后详情。 */
    suspend fun getAfterSale(afterSaleId: Long, showError: Boolean = false): ShopAfterSale {
        // Not wrapped: exceptions propagate, and a JsonNull payload gives an empty ShopAfterSale.
        val resp = ToolsRequest.get("$PREFIX/after-sales/${afterSaleId}", showError = showError)
        val dataElem = resp.dataElement()
        return if (dataElem is JsonNull) ShopAfterSale()
        else resp.jsonParser.decodeFromJsonElement(ShopAfterSale.serializer(), dataElem)
            ?: ShopAfterSale()
    }

    // ---- 评价 ----

    /**
     * 提交评价。isAnonymous 以 1/0 传给服务端。
     */
    suspend fun createComment(
        orderItemId: Long,
        rating: Int,
        content: String,
        images: List<String> = emptyList(),
        isAnonymous: Boolean = false,
        showError: Boolean = true
    ): ShopCommentCreated? {
        // is_anonymous is sent as 1 for true and 0 for false; images is always sent, as an empty
        // array by default.
        val body = mapOf(
            "order_item_id" to orderItemId, "rating" to rating, "content" to content,
            "images" to images, "is_anonymous" to(if (isAnonymous) 1 else 0)
        )
        val resp = ToolsRequest.post("$PREFIX/comments", body, showError = showError)
        val dataElem = resp.dataElement()
        // Returns null for a JsonNull payload; exceptions propagate.
        return if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopCommentCreated.serializer(), dataElem)
    }

    /**
     * 评价回复列表。失败返回空列表。
     */
    suspend fun getCommentReplies(
        commentId: Long,
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = false
    ): ShopCommentReplyList {
        return try {
            // Page size defaults to 20 here, larger than the other comment listings.
            val params = mapOf("page" to page.toString(), "page_size" to pageSize.toString())
            val resp = ToolsRequest.get("$PREFIX/comments/${commentId}/replies",
                param = params, showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopCommentReplyList.serializer(), dataElem))
                ?: ShopCommentReplyList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("评价回复加载失败: commentId=$commentId, ${e.message}"); ShopCommentReplyList()
        }
    }

    /**
     * 发布评价回复。返回 null=失败 / 提示文案=成功反馈（status 非 approved 时为待审核提示）。
     */
    suspend fun createCommentReply(commentId: Long, content: String, showError: Boolean = true): String? {
        // Not wrapped, so request exceptions propagate while a JsonNull payload maps to null
        // below.
        val resp = ToolsRequest.post("$PREFIX/comments/${commentId}/replies",
            mapOf("content" to content), showError = showError)
        val dataElem = resp.dataElement()
        // The early return exits with null on a JsonNull payload, so the status check only runs on
        // a decoded reply. The reply is decoded with the same model createComment uses.
        val created = (if (dataElem is JsonNull) null
        else resp.jsonParser.decodeFromJsonElement(ShopCommentCreated.serializer(), dataElem))
            ?: return null
        // Any status other than exactly "approved", including empty, yields the pending-review
        // text; "approved" yields the success text.
        return if (created.status == "approved") "回复成功" else "回复包含敏感内容，审核通过后显示"
    }

    /**
     * 我的评价列表。keyword 为空则不传。
     */
    suspend fun getMyComments(
        keyword: String = "",
        page: Int = 1,
        pageSize: Int = 10,
        showError: Boolean = false
    ): ShopMyCommentList {
        return try {
            // page and page_size are always sent; keyword only when non-blank.
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                if (keyword.isNotBlank()) put("keyword", keyword)
            }
            val resp = ToolsRequest.get("$PREFIX/comments/my", param = params, showError = showError)
            val dataElem = resp.dataElement()
            (if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopMyCommentList.serializer(), dataElem))
                ?: ShopMyCommentList()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("我的评价加载失败: keyword=$keyword, ${e.message}"); ShopMyCommentList()
        }
    }

    // ============================================================
    // 客服会话
    // ============================================================

    /**
     * 打开/进入客服会话。merchantId、refId 仅在 > 0 时传，refType 仅在非空时传。
     * 失败返回 null。
     */
    suspend fun openServiceSession(
        merchantId: Long? = null,
        refType: String? = null,
        refId: Long? = null,
        showError: Boolean = true
    ): ShopServiceSession? {
        return try {
            // Every key is optional, so with all defaults the body is an empty map. Example:
            // merchantId=5, refType=null, refId=0 sends only merchant_id=5.
            val body = buildMap<String, Any> {
                if (merchantId != null && merchantId > 0) put("merchant_id", merchantId)
                if (!refType.isNullOrBlank()) put("ref_type", refType)
                if (refId != null && refId > 0) put("ref_id", refId)
            }
            val resp = ToolsRequest.post("$PREFIX/service/session", body, showError = showError)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopServiceSession.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            // Any non-cancellation failure is logged with the merchant and reference values and
            // returns null.
            log("打开客服会话失败: merchant=$merchantId ref=$refType/$refId, ${e.message}"); null
        }
    }

    /**
     * 按 peerUserId 查询客服会话。peerUserId 为空或失败返回 null。
     */
    suspend fun getServiceSession(
        peerUserId: String,
        showError: Boolean = false
    ): ShopServiceSession? {
        // A blank peerUserId returns null without a request.
        if (peerUserId.isBlank()) return null
        return try {
            val params = mapOf("peer_user_id" to peerUserId)
            // Same path as openServiceSession, but a GET keyed by peer_user_id instead of a POST.
            val resp = ToolsRequest.get("$PREFIX/service/session",
                param = params, showError = showError)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopServiceSession.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("客服会话探测失败: peer=$peerUserId, ${e.message}"); null
        }
    }

    /**
     * 回写客服会话 ID。参数为空或失败返回 false。
     */
    suspend fun bindServiceConversation(
        peerUserId: String,
        conversationId: String,
        showError: Boolean = false
    ): Boolean {
        // Either argument blank returns false without a request.
        if (peerUserId.isBlank() || conversationId.isBlank()) return false
        return try {
            val body = mapOf("peer_user_id" to peerUserId, "conversation_id" to conversationId)
            val resp = ToolsRequest.post("$PREFIX/service/session/conversation",
                body, showError = showError)
            // Only the success flag is returned; a thrown exception is logged and also gives
            // false.
            resp.isSuccess
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("回写客服会话 ID 失败: peer=$peerUserId cid=$conversationId, ${e.message}"); false
        }
    }

    /**
     * 超时未发货退款（子单粒度）。失败返回 null。
     */
    suspend fun cancelOverdueSubOrder(
        subOrderId: Long,
        showError: Boolean = true
    ): ShopOverdueCancelResult? {
        return try {
            // Posts with no body; a failure and a JsonNull payload both return null.
            val resp = ToolsRequest.post("$PREFIX/sub-orders/${subOrderId}/cancel-overdue",
                showError = showError)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopOverdueCancelResult.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            log("超时未发货退款失败: subOrderId=$subOrderId, ${e.message}"); null
        }
    }

    // ============================================================
    // 商城系统通知
    // ============================================================
    suspend fun getNotices(
        isRead: Int? = null, page: Int = 1, pageSize: Int = 20
    ): ShopNoticePage? {
        return try {
            // isRead is sent only when non-null, so null omits the read filter; showError is fixed
            // to false for this call.
            val params = buildMap<String, String> {
                put("page", page.toString())
                put("page_size", pageSize.toString())
                if (isRead != null) put("is_read", isRead.toString())
            }
            val resp = ToolsRequest.get("$PREFIX/notices", param = params, showError = false)
            val dataElem = resp.dataElement()
            if (dataElem is JsonNull) null
            else resp.jsonParser.decodeFromJsonElement(ShopNoticePage.serializer(), dataElem)
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("查询商城通知失败: ${e.message}"); null }
    }

    /**
     * Marks notices read by posting all=true. Returns true whenever the request completes without
     * throwing, because the response is not read, and false after a logged exception.
     */
    suspend fun markNoticesRead(): Boolean {
        return try {
            ToolsRequest.post("$PREFIX/notices/read", mapOf("all" to true), showError = false)
            true
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) { log("标记商城通知已读失败: ${e.message}"); false }
    }
}
