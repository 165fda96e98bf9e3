/*
 * Wraps the group-buy backend endpoints under the /groupbuy prefix as suspend functions built on
 * ToolsRequest. Each reader builds a query map, leaving out empty or non-positive arguments. It
 * then issues the request and decodes the response's data element into a model, using a
 * default-constructed model when data is JSON null. Readers routed through safeList and writes
 * routed through safeAction catch ordinary exceptions, log them in debug builds and return a
 * fallback or false, and they always rethrow coroutine cancellation. Methods that call
 * ToolsRequest directly, such as order creation, payment and most detail reads, let exceptions
 * reach the caller. The object holds no mutable state, so its calls carry no required order.
 */
package com.telravo.app.api

import com.telravo.app.api.model.GroupBuyBannerList
import com.telravo.app.api.model.GroupBuyCategoryList
import com.telravo.app.api.model.GroupBuyChannelConfig
import com.telravo.app.api.model.GroupBuyCityList
import com.telravo.app.api.model.GroupBuyDealCard
import com.telravo.app.api.model.GroupBuyDealDetailData
import com.telravo.app.api.model.GroupBuyDealList
import com.telravo.app.api.model.GroupBuyDealStoreList
import com.telravo.app.api.model.GroupBuyFavoriteList
import com.telravo.app.api.model.GroupBuyHomeData
import com.telravo.app.api.model.GroupBuyMerchantCard
import com.telravo.app.api.model.GroupBuyNearbyList
import com.telravo.app.api.model.GroupBuyNotificationList
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.GroupBuyOrderCreated
import com.telravo.app.api.model.GroupBuyOrderList
import com.telravo.app.api.model.GroupBuyOrderPreview
import com.telravo.app.api.model.GroupBuyPayResult
import com.telravo.app.api.model.GroupBuyPaymentStatus
import com.telravo.app.api.model.GroupBuyRecommend
import com.telravo.app.api.model.GroupBuyRefund
import com.telravo.app.api.model.GroupBuyRefundCreated
import com.telravo.app.api.model.GroupBuyRefundDetail
import com.telravo.app.api.model.GroupBuyRefundList
import com.telravo.app.api.model.GroupBuyRefundPreview
import com.telravo.app.api.model.GroupBuyReview
import com.telravo.app.api.model.GroupBuyReviewCreated
import com.telravo.app.api.model.GroupBuyReviewLikeResult
import com.telravo.app.api.model.GroupBuyReviewList
import com.telravo.app.api.model.GroupBuySearchResult
import com.telravo.app.api.model.GroupBuySeckill
import com.telravo.app.api.model.GroupBuySeckillHall
import com.telravo.app.api.model.GroupBuySkuList
import com.telravo.app.api.model.GroupBuyStore
import com.telravo.app.api.model.GroupBuyStoreAreaList
import com.telravo.app.api.model.GroupBuyStoreList
import com.telravo.app.api.model.GroupBuyStoreQualification
import com.telravo.app.api.model.GroupBuyStoreTagList
import com.telravo.app.api.model.GroupBuySyncPayResult
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.api.model.GroupBuyVoucherClaimResult
import com.telravo.app.api.model.GroupBuyVoucherFlowList
import com.telravo.app.api.model.GroupBuyVoucherList
import com.telravo.app.api.model.GroupBuyVoucherQr
import com.telravo.app.api.model.GroupBuyVoucherTransferResult
import com.telravo.app.api.model.MyMerchantDeals
import com.telravo.app.api.model.ShopServiceSession
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiResponse
import com.telravo.app.core.network.ToolsRequest

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 团购接口。
 *
 * 说明：列表类方法经 [safeList] 在失败时返回默认值；写操作类方法经 [safeAction] 返回布尔结果。
 */
object GroupBuyApi {

    /**
     * Tag prefixed to every debug line written by log.
     */
    private const val TAG = "GroupBuyApi"
    /**
     * Path prefix prepended to every endpoint, so every request URL built in this object starts
     * with it.
     */
    private const val PREFIX = "/groupbuy"

    /**
     * Console output is gated by AppConfig.App.debug, so failure messages from safeList,
     * safeAction and the local try blocks are printed only in debug builds and dropped otherwise.
     */
    private fun log(msg: String) {
        if (AppConfig.App.debug) println("🟢 [$TAG] $msg")
    }

    /**
     * Channel configuration read through safeList, so both a thrown request or decode error and a
     * JSON null data element yield a fresh GroupBuyChannelConfig; showError is forwarded unchanged
     * to ToolsRequest.
     */
    suspend fun getConfig(showError: Boolean = false): GroupBuyChannelConfig = safeList(
        label = "团购配置",
        fallback = GroupBuyChannelConfig(),
        block = {
            val resp = ToolsRequest.get("$PREFIX/config", showError = showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyChannelConfig>(it) }
            data ?: GroupBuyChannelConfig()
        },
    )

    /**
     * 上报一条团购侧埋点，失败时返回 false。
     */
    suspend fun reportEvent(
        eventType: String,
        dealId: String = "",
        videoId: String = "",
        storeId: String = "",
        orderId: String = "",
        source: String = "",
        extra: String = "",
    ): Boolean {
        // Trimming first means a type made only of spaces is rejected here without any request,
        // and a padded type such as " view " is sent as "view".
        val eventTypeTrim = eventType.trim()
        if (eventTypeTrim.isBlank()) return false
        // The response body is ignored: reaching true only means the post returned without
        // throwing, and any ordinary exception is converted to false instead of being thrown to
        // the caller.
        return try {
            // event_type is always present, while the optional ids below are added only when
            // non-blank, so the empty defaults produce no keys at all rather than empty strings.
            val body = mutableMapOf<String, Any>("event_type" to eventTypeTrim)
            putIfNotBlank(body, "deal_id", dealId)
            putIfNotBlank(body, "video_id", videoId)
            putIfNotBlank(body, "store_id", storeId)
            putIfNotBlank(body, "order_id", orderId)
            putIfNotBlank(body, "source", source)
            putIfNotBlank(body, "extra", extra)
            // showError is fixed to false here regardless of the caller, unlike most methods,
            // which expose it as a parameter.
            ToolsRequest.post("$PREFIX/events", body, showError = false)
            true
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic handler so a cancelled coroutine stops
            // instead of having its cancellation reported as an undelivered event.
            throw e
        } catch (e: Exception) {
            // Only the trimmed type and the exception message are logged; the false result tells
            // the caller the event was not delivered.
            log("埋点失败 type=$eventTypeTrim: ${e.message}")
            false
        }
    }

    /**
     * Home feed loader without a safeList wrapper: request or decode exceptions propagate to the
     * caller, and only a JSON null data element is mapped to an empty GroupBuyHomeData.
     */
    suspend fun getHome(
        cityCode: String = "",
        lat: Double? = null,
        lng: Double? = null,
        cursor: String = "",
        showError: Boolean = false,
    ): GroupBuyHomeData {
        val params = mutableMapOf<String, String>()
        cityCode.addIfNotEmpty(params, "city_code")
        // Coordinates are sent only as a pair; if either is null both are omitted, e.g. lat=31.2
        // with lng=null sends neither key.
        if (lat != null && lng != null) {
            params["lat"] = lat.toString()
            params["lng"] = lng.toString()
        }
        cursor.addIfNotEmpty(params, "cursor")
        // whenNotEmpty turns an empty map into null, so a call with every argument at its default
        // passes null rather than an empty query map to ToolsRequest.get.
        val resp = ToolsRequest.get("$PREFIX/home", params.whenNotEmpty(), showError)
        // The data element is decoded with the response's own jsonParser; a JsonNull
        // short-circuits to null, which the elvis on the next line replaces with a default model.
        // Every reader below repeats this pattern.
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyHomeData>(it) }
            ?: GroupBuyHomeData()
    }

    /**
     * City list; any failure or null data gives an empty GroupBuyCityList through safeList.
     */
    suspend fun getCities(showError: Boolean = false): GroupBuyCityList = safeList(
        label = "城市列表",
        fallback = GroupBuyCityList(),
        block = {
            val resp = ToolsRequest.get("$PREFIX/cities", showError = showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyCityList>(it) }
            data ?: GroupBuyCityList()
        },
    )

    /**
     * Banners, optionally scoped by city_code; a blank cityCode leaves the map empty, so no query
     * is passed.
     */
    suspend fun getBanners(cityCode: String = "", showError: Boolean = false): GroupBuyBannerList = safeList(
        label = "Banner 列表",
        fallback = GroupBuyBannerList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/banners", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyBannerList>(it) }
            data ?: GroupBuyBannerList()
        },
    )

    /**
     * Category list scoped by city in the same way as the banners, with an empty list on failure.
     */
    suspend fun getCategories(cityCode: String = "", showError: Boolean = false): GroupBuyCategoryList = safeList(
        label = "团购类目",
        fallback = GroupBuyCategoryList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/categories", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyCategoryList>(it) }
            data ?: GroupBuyCategoryList()
        },
    )

    /**
     * Hot-selling ranking. limit is sent only when positive, so limit=0 or a negative value leaves
     * the size out of the query, while the default 10 goes out as limit=10.
     */
    suspend fun getHotRank(
        cityCode: String = "",
        categoryId: String = "",
        limit: Int = 10,
        showError: Boolean = false,
    ): GroupBuyDealList = safeList(
        label = "热销榜",
        fallback = GroupBuyDealList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            categoryId.addIfNotEmpty(params, "category_id")
            if (limit > 0) params["limit"] = limit.toString()
            val resp = ToolsRequest.get("$PREFIX/hot-rank", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealList>(it) }
            data ?: GroupBuyDealList()
        },
    )

    /**
     * Paged nearby stores. Each numeric filter is dropped when not positive, so distance=0 means
     * no distance key, and page=0 or pageSize=0 omit the matching paging key.
     */
    suspend fun getNearbyStores(
        cityCode: String = "",
        lat: Double? = null,
        lng: Double? = null,
        distance: Int = 0,
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyNearbyList = safeList(
        label = "附近门店",
        fallback = GroupBuyNearbyList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            if (lat != null && lng != null) {
                // As in getHome, lat and lng go out only when both are present.
                params["lat"] = lat.toString()
                params["lng"] = lng.toString()
            }
            if (distance > 0) params["distance"] = distance.toString()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/nearby-stores", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyNearbyList>(it) }
            data ?: GroupBuyNearbyList()
        },
    )

    /**
     * Cursor-paged recommendations: a blank cursor is left out of the query, while pageSize is
     * sent only when positive.
     */
    suspend fun getRecommend(
        cityCode: String = "",
        cursor: String = "",
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyRecommend = safeList(
        label = "猜你喜欢",
        fallback = GroupBuyRecommend(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            cursor.addIfNotEmpty(params, "cursor")
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/recommend", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyRecommend>(it) }
            data ?: GroupBuyRecommend()
        },
    )

    /**
     * Seckill hall for a city; like getHome it has no safeList wrapper, so failures surface as
     * exceptions and null data as an empty GroupBuySeckillHall.
     */
    suspend fun getSeckill(cityCode: String = "", showError: Boolean = false): GroupBuySeckillHall {
        val params = mutableMapOf<String, String>()
        cityCode.addIfNotEmpty(params, "city_code")
        val resp = ToolsRequest.get("$PREFIX/seckill", params.whenNotEmpty(), showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuySeckillHall>(it) }
            ?: GroupBuySeckillHall()
    }

    /**
     * activityId is interpolated into the path as given; exceptions propagate and null data yields
     * a default GroupBuySeckill.
     */
    suspend fun getSeckillActivity(activityId: String, showError: Boolean = false): GroupBuySeckill {
        val resp = ToolsRequest.get("$PREFIX/seckill/$activityId", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuySeckill>(it) }
            ?: GroupBuySeckill()
    }

    /**
     * Search passes params directly rather than through whenNotEmpty; with page and pageSize at
     * their defaults the map always has entries anyway. A blank keyword is omitted rather than
     * sent empty, and type defaults to "deal".
     */
    suspend fun search(
        keyword: String,
        type: String = "deal",
        cityCode: String = "",
        categoryId: String = "",
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuySearchResult = safeList(
        label = "搜索",
        fallback = GroupBuySearchResult(),
        block = {
            val params = mutableMapOf<String, String>()
            keyword.addIfNotEmpty(params, "keyword")
            type.addIfNotEmpty(params, "type")
            cityCode.addIfNotEmpty(params, "city_code")
            categoryId.addIfNotEmpty(params, "category_id")
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/search", params, showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuySearchResult>(it) }
            data ?: GroupBuySearchResult()
        },
    )

    /**
     * Suggestion words are decoded straight into List<String>; a blank keyword is dropped from the
     * query, and failures or null data yield an empty list.
     */
    suspend fun getSearchSuggest(
        keyword: String,
        cityCode: String = "",
        showError: Boolean = false,
    ): List<String> = safeList(
        label = "搜索联想词",
        fallback = emptyList(),
        block = {
            val params = mutableMapOf<String, String>()
            keyword.addIfNotEmpty(params, "keyword")
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/search-suggest", params, showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<List<String>>(it) }
            data ?: emptyList()
        },
    )

    /**
     * Hot search words for a city, with an empty list on failure or null data.
     */
    suspend fun getHotWords(cityCode: String = "", showError: Boolean = false): List<String> = safeList(
        label = "热搜词",
        fallback = emptyList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/hot-words", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<List<String>>(it) }
            data ?: emptyList()
        },
    )

    /**
     * Main deal listing with many optional filters. Each filter is added only when it carries a
     * value: blank strings, non-positive ints, null prices and false booleans are omitted, so an
     * all-default call sends just sort=default, page=1 and page_size=15. Prices are in cents and
     * are sent whenever non-null, so priceMinCents=0 goes out as price_min_cents=0. The three
     * boolean flags are sent as "1" when set.
     */
    suspend fun getDeals(
        cityCode: String = "",
        categoryId: String = "",
        merchantId: String? = null,
        keyword: String = "",
        sort: String = "default",
        lat: Double? = null,
        lng: Double? = null,
        distance: Int = 0,
        priceMinCents: Long? = null,
        priceMaxCents: Long? = null,
        dealType: Int = 0,
        businessOpen: Boolean = false,
        freeReservation: Boolean = false,
        refundable: Boolean = false,
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyDealList = safeList(
        label = "套餐列表",
        fallback = GroupBuyDealList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            categoryId.addIfNotEmpty(params, "category_id")
            merchantId.addIfNotEmpty(params, "merchant_id")
            keyword.addIfNotEmpty(params, "keyword")
            sort.addIfNotEmpty(params, "sort")
            if (lat != null && lng != null) {
                params["lat"] = lat.toString()
                params["lng"] = lng.toString()
            }
            if (distance > 0) params["distance"] = distance.toString()
            priceMinCents?.let { params["price_min_cents"] = it.toString() }
            priceMaxCents?.let { params["price_max_cents"] = it.toString() }
            if (dealType > 0) params["deal_type"] = dealType.toString()
            if (businessOpen) params["business_open"] = "1"
            if (freeReservation) params["free_reservation"] = "1"
            if (refundable) params["refundable"] = "1"
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/deals", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealList>(it) }
            data ?: GroupBuyDealList()
        },
    )

    /**
     * Store listing with the same omission rules as getDeals. Tag entries are filtered for blanks
     * but not trimmed, then comma-joined, e.g. ["wifi", " ", "parking"] becomes tags=wifi,parking.
     * An all-blank or empty list sends no tags key.
     */
    suspend fun getStores(
        cityCode: String = "",
        keyword: String = "",
        categoryId: String = "",
        lat: Double? = null,
        lng: Double? = null,
        distance: Int = 0,
        sort: String = "default",
        district: String = "",
        priceMinCents: Long? = null,
        priceMaxCents: Long? = null,
        discount: String = "",
        hasDeals: Boolean = false,
        openNow: Boolean = false,
        tags: List<String> = emptyList(),
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyStoreList = safeList(
        label = "门店列表",
        fallback = GroupBuyStoreList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            keyword.addIfNotEmpty(params, "keyword")
            categoryId.addIfNotEmpty(params, "category_id")
            district.addIfNotEmpty(params, "district")
            if (lat != null && lng != null) {
                params["lat"] = lat.toString()
                params["lng"] = lng.toString()
            }
            if (distance > 0) params["distance"] = distance.toString()
            sort.addIfNotEmpty(params, "sort")
            priceMinCents?.let { params["price_min_cents"] = it.toString() }
            priceMaxCents?.let { params["price_max_cents"] = it.toString() }
            discount.addIfNotEmpty(params, "discount")
            if (hasDeals) params["has_deals"] = "1"
            if (openNow) params["open_now"] = "1"
            tags.filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }?.let { params["tags"] = it.joinToString(",") }
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/stores", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyStoreList>(it) }
            data ?: GroupBuyStoreList()
        },
    )

    /**
     * Districts available for store filtering in a city; an empty list on failure.
     */
    suspend fun getStoreAreas(cityCode: String = "", showError: Boolean = false): GroupBuyStoreAreaList = safeList(
        label = "门店区域",
        fallback = GroupBuyStoreAreaList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/store-areas", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyStoreAreaList>(it) }
            data ?: GroupBuyStoreAreaList()
        },
    )

    /**
     * Store tag vocabulary for a city, fetched like the areas, with an empty list on failure.
     */
    suspend fun getStoreTags(cityCode: String = "", showError: Boolean = false): GroupBuyStoreTagList = safeList(
        label = "门店标签",
        fallback = GroupBuyStoreTagList(),
        block = {
            val params = mutableMapOf<String, String>()
            cityCode.addIfNotEmpty(params, "city_code")
            val resp = ToolsRequest.get("$PREFIX/store-tags", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyStoreTagList>(it) }
            data ?: GroupBuyStoreTagList()
        },
    )

    /**
     * Deal detail without safeList: exceptions propagate, and a null data element becomes an empty
     * GroupBuyDealDetailData.
     */
    suspend fun getDealDetail(
        dealId: String,
        lat: Double? = null,
        lng: Double? = null,
        showError: Boolean = false,
    ): GroupBuyDealDetailData {
        // Location is added only when both coordinates exist; without them the map stays empty and
        // whenNotEmpty passes null.
        val params = mutableMapOf<String, String>()
        if (lat != null && lng != null) {
            params["lat"] = lat.toString()
            params["lng"] = lng.toString()
        }
        val resp = ToolsRequest.get("$PREFIX/deals/$dealId", params.whenNotEmpty(), showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealDetailData>(it) }
            ?: GroupBuyDealDetailData()
    }

    /**
     * SKU list for one deal, with dealId placed in the path as given; an empty list on failure.
     */
    suspend fun getDealSkus(dealId: String, showError: Boolean = false): GroupBuySkuList = safeList(
        label = "套餐规格",
        fallback = GroupBuySkuList(),
        block = {
            val resp = ToolsRequest.get("$PREFIX/deals/$dealId/skus", showError = showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuySkuList>(it) }
            data ?: GroupBuySkuList()
        },
    )

    /**
     * Stores where a deal can be used, optionally with paired coordinates; an empty list on any
     * failure.
     */
    suspend fun getDealStores(
        dealId: String,
        lat: Double? = null,
        lng: Double? = null,
        showError: Boolean = false,
    ): GroupBuyDealStoreList = safeList(
        label = "适用门店",
        fallback = GroupBuyDealStoreList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (lat != null && lng != null) {
                params["lat"] = lat.toString()
                params["lng"] = lng.toString()
            }
            val resp = ToolsRequest.get("$PREFIX/deals/$dealId/stores", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealStoreList>(it) }
            data ?: GroupBuyDealStoreList()
        },
    )

    /**
     * Deals recommended alongside dealId, paged, with pageSize defaulting to 6 rather than the
     * usual 15.
     */
    suspend fun getRecommendDeals(
        dealId: String,
        page: Int = 1,
        pageSize: Int = 6,
        showError: Boolean = false,
    ): GroupBuyDealList = safeList(
        label = "推荐套餐",
        fallback = GroupBuyDealList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/deals/$dealId/recommend-deals", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealList>(it) }
            data ?: GroupBuyDealList()
        },
    )

    /**
     * Store detail without a wrapper, so failures throw. The params map is passed even when empty,
     * unlike the calls that go through whenNotEmpty.
     */
    suspend fun getStoreDetail(
        storeId: String,
        lat: Double? = null,
        lng: Double? = null,
        showError: Boolean = false,
    ): GroupBuyStore {
        val params = mutableMapOf<String, String>()
        if (lat != null && lng != null) {
            params["lat"] = lat.toString()
            params["lng"] = lng.toString()
        }
        val resp = ToolsRequest.get("$PREFIX/stores/$storeId", params, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyStore>(it) }
            ?: GroupBuyStore()
    }

    /**
     * Store qualification read; exceptions propagate, and null data gives a default model.
     */
    suspend fun getStoreQualification(storeId: String, showError: Boolean = false): GroupBuyStoreQualification {
        val resp = ToolsRequest.get("$PREFIX/stores/$storeId/qualification", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyStoreQualification>(it) }
            ?: GroupBuyStoreQualification()
    }

    /**
     * Reports a store through safeAction, returning true only if the post completes without an
     * exception. Blank entries are filtered out of reasons and images, but reason_text and contact
     * are always sent, even when empty. showError defaults to true, as for the other write
     * actions.
     */
    suspend fun reportStore(
        storeId: String,
        reasons: List<String>,
        reasonText: String = "",
        images: List<String> = emptyList(),
        contact: String = "",
        showError: Boolean = true,
    ): Boolean = safeAction(
        label = "举报商家",
        block = {
            ToolsRequest.post(
                "$PREFIX/stores/$storeId/report",
                mapOf(
                    "reasons" to reasons.filter { it.isNotBlank() },
                    "reason_text" to reasonText,
                    "images" to images.filter { it.isNotBlank() },
                    "contact" to contact,
                ),
                showError,
            )
        },
    )

    /**
     * Paged deals of one store; an empty list on failure.
     */
    suspend fun getStoreDeals(
        storeId: String,
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyDealList = safeList(
        label = "门店套餐",
        fallback = GroupBuyDealList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/stores/$storeId/deals", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyDealList>(it) }
            data ?: GroupBuyDealList()
        },
    )

    /**
     * Deal reviews with optional tag and order_by filters; blank values are omitted, and positive
     * paging values are sent.
     */
    suspend fun getDealReviews(
        dealId: String,
        page: Int = 1,
        pageSize: Int = 15,
        tag: String = "",
        orderBy: String = "",
        showError: Boolean = false,
    ): GroupBuyReviewList = safeList(
        label = "评价列表",
        fallback = GroupBuyReviewList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            tag.addIfNotEmpty(params, "tag")
            orderBy.addIfNotEmpty(params, "order_by")
            val resp = ToolsRequest.get("$PREFIX/deals/$dealId/reviews", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyReviewList>(it) }
            data ?: GroupBuyReviewList()
        },
    )

    /**
     * Reviews read from the /me path, paged; an empty list on failure.
     */
    suspend fun getMyReviews(
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyReviewList = safeList(
        label = "我的评价",
        fallback = GroupBuyReviewList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/me/reviews", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyReviewList>(it) }
            data ?: GroupBuyReviewList()
        },
    )

    /**
     * Review detail; exceptions propagate, and null data yields a default GroupBuyReview.
     */
    suspend fun getReviewDetail(reviewId: String, showError: Boolean = false): GroupBuyReview {
        val resp = ToolsRequest.get("$PREFIX/reviews/$reviewId", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyReview>(it) }
            ?: GroupBuyReview()
    }

    /**
     * Posts a review for a voucher, with three possible outcomes: null when the request or
     * decoding throws, a default GroupBuyReviewCreated when data is JSON null, and the decoded
     * value otherwise. is_anonymous is sent as 1 or 0, and images are sent unfiltered.
     */
    suspend fun createReview(
        voucherId: String,
        rating: Int,
        content: String,
        images: List<String> = emptyList(),
        isAnonymous: Boolean = false,
        showError: Boolean = true,
    ): GroupBuyReviewCreated? = try {
        val resp = ToolsRequest.post(
            "$PREFIX/reviews",
            mapOf(
                "voucher_id" to voucherId,
                "rating" to rating,
                "content" to content,
                "images" to images,
                "is_anonymous" to if (isAnonymous) 1 else 0,
            ),
            showError,
        )
        resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyReviewCreated>(it) }
            ?: GroupBuyReviewCreated()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The failure is logged and mapped to null instead of being rethrown.
        log("发布评价失败: ${e.message}")
        null
    }

    /**
     * Likes or unlikes a review, with the like flag encoded as 1 or 0 in the body.
     */
    suspend fun likeReview(
        reviewId: String,
        like: Boolean = true,
        showError: Boolean = true,
    ): GroupBuyReviewLikeResult? = try {
        val resp = ToolsRequest.post("$PREFIX/reviews/$reviewId/like", mapOf("like" to if (like) 1 else 0), showError)
        // When data is null, the result is built from the requested state, so the caller receives
        // GroupBuyReviewLikeResult(like) echoing what it asked for; null comes only from
        // exceptions.
        resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyReviewLikeResult>(it) }
            ?: GroupBuyReviewLikeResult(like)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        log("评价点赞失败: ${e.message}")
        null
    }

    /**
     * Reports a review with a single reason string; the result is whether the post completed
     * without throwing.
     */
    suspend fun reportReview(
        reviewId: String,
        reason: String,
        showError: Boolean = true,
    ): Boolean = safeAction(
        label = "举报评价",
        block = {
            ToolsRequest.post("$PREFIX/reviews/$reviewId/report", mapOf("reason" to reason), showError)
        },
    )

    /**
     * Deal favorite toggle. The safeAction label is chosen from the favorite flag, so the debug
     * log names the direction that failed; favorite is sent as 1 or 0.
     */
    suspend fun setDealFavorite(dealId: String, favorite: Boolean, showError: Boolean = true): Boolean = safeAction(
        label = if (favorite) "收藏套餐" else "取消收藏",
        block = {
            ToolsRequest.post("$PREFIX/deals/$dealId/favorite", mapOf("favorite" to if (favorite) 1 else 0), showError)
        },
    )

    /**
     * Generic favorite keyed by target_type and target_id; removal is a separate post to
     * /favorites/delete with the same body shape.
     */
    suspend fun addFavorite(targetType: String, targetId: String, showError: Boolean = true): Boolean = safeAction(
        label = "收藏",
        block = {
            ToolsRequest.post("$PREFIX/favorites", mapOf("target_type" to targetType, "target_id" to targetId), showError)
        },
    )

    suspend fun removeFavorite(targetType: String, targetId: String, showError: Boolean = true): Boolean = safeAction(
        label = "取消收藏",
        block = {
            ToolsRequest.post("$PREFIX/favorites/delete", mapOf("target_type" to targetType, "target_id" to targetId), showError)
        },
    )

    /**
     * Favorites list, optionally limited to one target_type; an empty list on failure.
     */
    suspend fun getFavorites(
        targetType: String = "",
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyFavoriteList = safeList(
        label = "我的收藏",
        fallback = GroupBuyFavoriteList(),
        block = {
            val params = mutableMapOf<String, String>()
            targetType.addIfNotEmpty(params, "target_type")
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/favorites", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyFavoriteList>(it) }
            data ?: GroupBuyFavoriteList()
        },
    )

    /**
     * Order preview without safeList, so failures propagate. deal_id, sku_id and quantity are
     * always sent as given, while the store id, the coupon ids and client_order_no are added only
     * when non-blank.
     */
    suspend fun previewOrder(
        dealId: String,
        skuId: String,
        quantity: Int,
        storeId: String = "",
        platformCouponId: String = "",
        merchantCouponId: String = "",
        clientOrderNo: String = "",
        showError: Boolean = false,
    ): GroupBuyOrderPreview {
        // Values are typed Any because quantity is an Int alongside the string ids.
        val body = mutableMapOf<String, Any>(
            "deal_id" to dealId,
            "sku_id" to skuId,
            "quantity" to quantity,
        )
        putIfNotBlank(body, "store_id", storeId)
        putIfNotBlank(body, "platform_coupon_id", platformCouponId)
        putIfNotBlank(body, "merchant_coupon_id", merchantCouponId)
        putIfNotBlank(body, "client_order_no", clientOrderNo)
        val resp = ToolsRequest.post("$PREFIX/orders/preview", body, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyOrderPreview>(it) }
            ?: GroupBuyOrderPreview()
    }

    /**
     * Builds the same body as previewOrder and posts it to /orders. Exceptions propagate, so a
     * failed creation never turns into a default GroupBuyOrderCreated; only null data does.
     */
    suspend fun createOrder(
        dealId: String,
        skuId: String,
        quantity: Int,
        storeId: String = "",
        platformCouponId: String = "",
        merchantCouponId: String = "",
        clientOrderNo: String = "",
        showError: Boolean = false,
    ): GroupBuyOrderCreated {
        val body = mutableMapOf<String, Any>(
            "deal_id" to dealId,
            "sku_id" to skuId,
            "quantity" to quantity,
        )
        putIfNotBlank(body, "store_id", storeId)
        putIfNotBlank(body, "platform_coupon_id", platformCouponId)
        putIfNotBlank(body, "merchant_coupon_id", merchantCouponId)
        putIfNotBlank(body, "client_order_no", clientOrderNo)
        val resp = ToolsRequest.post("$PREFIX/orders", body, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyOrderCreated>(it) }
            ?: GroupBuyOrderCreated()
    }

    /**
     * Orders, optionally filtered by status, with pageSize defaulting to 10.
     */
    suspend fun getOrders(
        status: String = "",
        page: Int = 1,
        pageSize: Int = 10,
        showError: Boolean = false,
    ): GroupBuyOrderList = safeList(
        label = "订单列表",
        fallback = GroupBuyOrderList(),
        block = {
            val params = mutableMapOf<String, String>()
            status.addIfNotEmpty(params, "status")
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/orders", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyOrderList>(it) }
            data ?: GroupBuyOrderList()
        },
    )

    /**
     * Order detail; exceptions propagate, and null data gives a default GroupBuyOrder.
     */
    suspend fun getOrderDetail(orderId: String, showError: Boolean = false): GroupBuyOrder {
        val resp = ToolsRequest.get("$PREFIX/orders/$orderId", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyOrder>(it) }
            ?: GroupBuyOrder()
    }

    /**
     * Cancels an order by posting an empty map; true only if the post returns without throwing.
     */
    suspend fun cancelOrder(orderId: String, showError: Boolean = true): Boolean = safeAction(
        label = "取消订单",
        block = {
            ToolsRequest.post("$PREFIX/orders/$orderId/cancel", emptyMap<String, Any>(), showError)
        },
    )

    /**
     * Pays an order without any wrapper, so exceptions propagate. pay_password is added only when
     * non-blank, so an empty password sends just pay_type.
     */
    suspend fun payOrder(
        orderId: String,
        payType: String,
        payPassword: String = "",
        showError: Boolean = false,
    ): GroupBuyPayResult {
        val body = mutableMapOf<String, Any>("pay_type" to payType)
        if (payPassword.isNotBlank()) body["pay_password"] = payPassword
        val resp = ToolsRequest.post("$PREFIX/orders/$orderId/pay", body, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyPayResult>(it) }
            ?: GroupBuyPayResult()
    }

    /**
     * Posts to sync-pay for an order without a body argument; exceptions propagate, and null data
     * yields a default GroupBuySyncPayResult.
     */
    suspend fun syncPay(orderId: String, showError: Boolean = false): GroupBuySyncPayResult {
        val resp = ToolsRequest.post("$PREFIX/orders/$orderId/sync-pay", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuySyncPayResult>(it) }
            ?: GroupBuySyncPayResult()
    }

    /**
     * Reads payment status; exceptions propagate, and null data gives a default
     * GroupBuyPaymentStatus.
     */
    suspend fun getPaymentStatus(orderId: String, showError: Boolean = false): GroupBuyPaymentStatus {
        val resp = ToolsRequest.get("$PREFIX/orders/$orderId/payment-status", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyPaymentStatus>(it) }
            ?: GroupBuyPaymentStatus()
    }

    /**
     * Voucher wallet under /me, filtered by optional status and type; an empty list on failure.
     */
    suspend fun getVouchers(
        status: String = "",
        type: String = "",
        page: Int = 1,
        pageSize: Int = 15,
        showError: Boolean = false,
    ): GroupBuyVoucherList = safeList(
        label = "券包",
        fallback = GroupBuyVoucherList(),
        block = {
            val params = mutableMapOf<String, String>()
            status.addIfNotEmpty(params, "status")
            type.addIfNotEmpty(params, "type")
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/me/vouchers", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucherList>(it) }
            data ?: GroupBuyVoucherList()
        },
    )

    /**
     * Voucher detail; exceptions propagate.
     */
    suspend fun getVoucherDetail(voucherId: String, showError: Boolean = false): GroupBuyVoucher {
        val resp = ToolsRequest.get("$PREFIX/vouchers/$voucherId", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucher>(it) }
            ?: GroupBuyVoucher()
    }

    /**
     * QR data for a voucher; with no wrapper, failures throw.
     */
    suspend fun getVoucherQr(voucherId: String, showError: Boolean = false): GroupBuyVoucherQr {
        val resp = ToolsRequest.get("$PREFIX/vouchers/$voucherId/qr", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucherQr>(it) }
            ?: GroupBuyVoucherQr()
    }

    /**
     * Paged flow records of one voucher, 20 per page by default.
     */
    suspend fun getVoucherFlow(
        voucherId: String,
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = false,
    ): GroupBuyVoucherFlowList = safeList(
        label = "券流水",
        fallback = GroupBuyVoucherFlowList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/vouchers/$voucherId/flow", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucherFlowList>(it) }
            data ?: GroupBuyVoucherFlowList()
        },
    )

    /**
     * Voucher transfer via a post without a body argument; exceptions propagate.
     */
    suspend fun transferVoucher(voucherId: String, showError: Boolean = false): GroupBuyVoucherTransferResult {
        val resp = ToolsRequest.post("$PREFIX/vouchers/$voucherId/transfer", showError = showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucherTransferResult>(it) }
            ?: GroupBuyVoucherTransferResult()
    }

    /**
     * Claims a gifted voucher by code, sending the code as given without trimming; exceptions
     * propagate.
     */
    suspend fun claimGiftVoucher(
        code: String,
        showError: Boolean = true,
    ): GroupBuyVoucherClaimResult {
        val resp = ToolsRequest.post("$PREFIX/vouchers/gift-claim", mapOf("code" to code), showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyVoucherClaimResult>(it) }
            ?: GroupBuyVoucherClaimResult()
    }

    /**
     * Refund preview. voucher_ids is always sent, as an empty list when the default is used, and
     * the reason fields are sent only when non-blank.
     */
    suspend fun previewRefund(
        orderId: String,
        voucherIds: List<String> = emptyList(),
        reasonCode: String = "",
        reasonText: String = "",
        showError: Boolean = false,
    ): GroupBuyRefundPreview {
        val body = mutableMapOf<String, Any>("voucher_ids" to voucherIds)
        putIfNotBlank(body, "reason_code", reasonCode)
        putIfNotBlank(body, "reason_text", reasonText)
        val resp = ToolsRequest.post("$PREFIX/orders/$orderId/refund/preview", body, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyRefundPreview>(it) }
            ?: GroupBuyRefundPreview()
    }

    /**
     * Submits a refund. Unlike the preview, reason_code is always sent even when blank, while
     * reason_text stays optional.
     */
    suspend fun applyRefund(
        orderId: String,
        voucherIds: List<String>,
        reasonCode: String,
        reasonText: String = "",
        showError: Boolean = false,
    ): GroupBuyRefundCreated {
        val body = mutableMapOf<String, Any>(
            "voucher_ids" to voucherIds,
            "reason_code" to reasonCode,
        )
        putIfNotBlank(body, "reason_text", reasonText)
        val resp = ToolsRequest.post("$PREFIX/orders/$orderId/refund", body, showError)
        return resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyRefundCreated>(it) }
            ?: GroupBuyRefundCreated()
    }

    /**
     * Refund records under /me, 10 per page by default.
     */
    suspend fun getRefunds(
        status: String = "",
        page: Int = 1,
        pageSize: Int = 10,
        showError: Boolean = false,
    ): GroupBuyRefundList = safeList(
        label = "退款记录",
        fallback = GroupBuyRefundList(),
        block = {
            val params = mutableMapOf<String, String>()
            status.addIfNotEmpty(params, "status")
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/me/refunds", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyRefundList>(it) }
            data ?: GroupBuyRefundList()
        },
    )

    /**
     * Refund detail is decoded as a GroupBuyRefundDetail wrapper and flattened into a single
     * GroupBuyRefund.
     */
    suspend fun getRefundDetail(refundId: String, showError: Boolean = false): GroupBuyRefund {
        val resp = ToolsRequest.get("$PREFIX/refunds/$refundId", showError = showError)
        // JsonNull returns an empty GroupBuyRefund right away, while request and decode exceptions
        // propagate.
        val detail = resp.dataElement().let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyRefundDetail>(it) }
            ?: return GroupBuyRefund()
        val refund = detail.refund
        // 详情未带券时沿用退款单自身的券，标题与封面缺失时取首张券补齐
        val firstVoucher = detail.vouchers.firstOrNull() ?: refund.vouchers.firstOrNull()
        // Example: a refund with a blank dealTitle and detail.vouchers=[A,B], where A has title
        // "Spa", gives dealTitle="Spa" and vouchers=[A,B]. With detail.vouchers empty and
        // refund.vouchers=[C], the title comes from C and vouchers stays [C]. A non-blank title or
        // cover is never overwritten.
        return refund.copy(
            dealTitle = refund.dealTitle.ifBlank { firstVoucher?.title.orEmpty() },
            dealCover = refund.dealCover.ifBlank { firstVoucher?.cover.orEmpty() },
            vouchers = detail.vouchers.ifEmpty { refund.vouchers },
        )
    }

    /**
     * Cancels a refund by posting an empty map; true only when no exception is thrown.
     */
    suspend fun cancelRefund(refundId: String, showError: Boolean = true): Boolean = safeAction(
        label = "取消退款",
        block = {
            ToolsRequest.post("$PREFIX/refunds/$refundId/cancel", emptyMap<String, Any>(), showError)
        },
    )

    /**
     * Retries a refund, with the same shape and result rule as cancelRefund.
     */
    suspend fun retryRefund(refundId: String, showError: Boolean = true): Boolean = safeAction(
        label = "重试退款",
        block = {
            ToolsRequest.post("$PREFIX/refunds/$refundId/retry", emptyMap<String, Any>(), showError)
        },
    )

    /**
     * Notification list, 20 per page by default; an empty list on failure.
     */
    suspend fun getNotifications(
        page: Int = 1,
        pageSize: Int = 20,
        showError: Boolean = false,
    ): GroupBuyNotificationList = safeList(
        label = "团购通知",
        fallback = GroupBuyNotificationList(),
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            val resp = ToolsRequest.get("$PREFIX/me/notifications", params.whenNotEmpty(), showError)
            val data = resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<GroupBuyNotificationList>(it) }
            data ?: GroupBuyNotificationList()
        },
    )

    /**
     * Marks notifications read. ids are sent as one comma-joined string, e.g. ["7", "", "9"]
     * becomes "7,9", and an empty list sends "". all goes out as 1 or 0 alongside, whatever ids
     * holds.
     */
    suspend fun markNotificationsRead(
        ids: List<String> = emptyList(),
        all: Boolean = false,
        showError: Boolean = true,
    ): Boolean = safeAction(
        label = "标记通知已读",
        block = {
            ToolsRequest.post(
                "$PREFIX/me/notifications/read",
                mapOf("ids" to ids.filter { it.isNotBlank() }.joinToString(","), "all" to if (all) 1 else 0),
                showError,
            )
        },
    )

    /**
     * 视频绑定的团购套餐卡片；`data:null` 时返回 null。
     */
    suspend fun getVideoDealCard(videoId: String, showError: Boolean = false): GroupBuyDealCard? {
        // Unwrapped request, so exceptions propagate to the caller.
        val resp = ToolsRequest.get("$PREFIX/videos/$videoId/deal-card", showError = showError)
        val element = resp.dataElement()
        // Here JsonNull maps to null instead of a default model, letting callers tell a video with
        // no bound card from one that has a card.
        if (element is JsonNull) return null
        return resp.jsonParser.decodeFromJsonElement<GroupBuyDealCard>(element)
    }

    /**
     * 批量拉取视频绑定的团购卡片，按 videoId 返回；失败时返回空表。
     */
    suspend fun getVideoDealCards(
        videoIds: List<String>,
        showError: Boolean = false,
    ): Map<String, GroupBuyDealCard> = safeList(
        label = "视频团购卡",
        fallback = emptyMap(),
        block = {
            val ids = videoIds
                .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
                .distinct()
            if (ids.isEmpty()) return@safeList emptyMap()

            val items = ToolsRequest.postForList(
                url = "$PREFIX/videos/batch-deal-cards",
                body = mapOf("video_ids" to ids),
                showError = showError,
            )
            items.mapNotNull { item ->
                val videoId = item.stringFirst("video_id")
                    ?: return@mapNotNull null
                // Items whose deal_card does not decode into a card are dropped, as are items
                // without a video_id. The map therefore holds only usable pairs, and ids missing
                // from the response simply have no key.
                val card = decodeFirstJsonObjectOrNull<GroupBuyDealCard>(item["deal_card"]) ?: return@mapNotNull null
                // toMap keeps the last pair for a repeated video_id. On the request side the ids
                // were already trimmed and de-duplicated, e.g. [" v1", "v1", ""] becomes ["v1"].
                // An all-blank list returns an empty map from the block without any request.
                videoId to card
            }.toMap()
        },
    )

    /**
     * Merchant-side deal list. The fallback is null, while null data gives an empty
     * MyMerchantDeals, so a null result means only that the request or decoding threw.
     */
    suspend fun getMyMerchantDeals(
        page: Int = 1,
        pageSize: Int = 50,
        keyword: String = "",
        showError: Boolean = false,
    ): MyMerchantDeals? = safeList(
        label = "我的团购商品",
        fallback = null,
        block = {
            val params = mutableMapOf<String, String>()
            if (page > 0) params["page"] = page.toString()
            if (pageSize > 0) params["page_size"] = pageSize.toString()
            keyword.addIfNotEmpty(params, "keyword")
            val resp = ToolsRequest.get("$PREFIX/me/merchant-deals", params.whenNotEmpty(), showError)
            resp.dataElement()
                .let { if (it is JsonNull) null else resp.jsonParser.decodeFromJsonElement<MyMerchantDeals>(it) }
                ?: MyMerchantDeals()
        },
    )

    /**
     * 查询商家团购名片。user_id 为空或不是纯数字、`data:null` 或请求失败时返回 null。
     */
    suspend fun getMerchantCard(userId: String, showError: Boolean = false): GroupBuyMerchantCard? {
        // The id is trimmed first, so " 42 " is accepted as "42", while "4a2" or an empty string
        // returns null without a request.
        val uid = userId.trim()
        if (uid.isEmpty() || !uid.all { it.isDigit() }) return null
        return try {
            val params = mapOf("user_id" to uid)
            val resp = ToolsRequest.get("$PREFIX/merchant-card", params, showError)
            // JsonNull maps to null, the same value used for failures, so the result alone does
            // not separate the two.
            resp.dataElement().let {
                if (it is JsonNull) null
                else resp.jsonParser.decodeFromJsonElement<GroupBuyMerchantCard>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The log carries the trimmed user id, not the raw argument.
            log("商家名片查询失败 user=$uid: ${e.message}")
            null
        }
    }

    /**
     * 打开团购客服会话。数字参数转为正的 Long 后再提交，无效值不提交；失败返回 null。
     */
    suspend fun openMerchantServiceSession(
        merchantId: String? = null,
        storeId: String? = null,
        refType: String? = null,
        refId: String? = null,
        showError: Boolean = true,
    ): ShopServiceSession? {
        // The payload is built before the try, and nothing here can throw, because toLongOrNull
        // returns null for non-numeric text.
        val payload = mutableMapOf<String, Any>()
        // Only positive longs are sent: "15" becomes 15L, while "0", "-3", "abc" or null leave
        // merchant_id out. If every argument is invalid, an empty payload is still posted.
        merchantId?.toLongOrNull()?.takeIf { it > 0 }?.let { payload["merchant_id"] = it }
        storeId?.toLongOrNull()?.takeIf { it > 0 }?.let { payload["store_id"] = it }
        // refType is the only string field, sent as given when non-blank.
        if (!refType.isNullOrBlank()) payload["ref_type"] = refType
        refId?.toLongOrNull()?.takeIf { it > 0 }?.let { payload["ref_id"] = it }
        return try {
            val response = ToolsRequest.post("$PREFIX/service/session", payload, showError)
            response.dataElement().let {
                // Null data and caught exceptions both return null.
                if (it is JsonNull) null
                else response.jsonParser.decodeFromJsonElement<ShopServiceSession>(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Logs the raw arguments, not the filtered payload that was actually posted.
            log("打开团购客服会话失败: merchant=$merchantId store=$storeId ref=$refType/$refId, ${e.message}")
            null
        }
    }

    /**
     * 回写团购客服会话的 conversation_id，返回接口是否成功。
     */
    suspend fun bindMerchantServiceConversation(
        peerUserId: String,
        conversationId: String,
    ): Boolean {
        // Both ids must be non-blank; otherwise the method returns false without a request.
        if (peerUserId.isBlank() || conversationId.isBlank()) return false
        return try {
            // The result is ApiResponse.isSuccess rather than mere completion, so a response that
            // returns without throwing can still yield false.
            val response: ApiResponse = ToolsRequest.post(
                "$PREFIX/service/session/conversation",
                mapOf("peer_user_id" to peerUserId, "conversation_id" to conversationId),
                showError = false,
            )
            response.isSuccess
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("回写团购客服会话 ID 失败: peer=$peerUserId cid=$conversationId, ${e.message}")
            false
        }
    }

    /**
     * Runs a reader block and returns its value, or logs any ordinary exception and returns
     * fallback. CancellationException is caught first and rethrown so coroutine cancellation still
     * propagates. fallback is an ordinary argument, so it is constructed at call time even when
     * block succeeds.
     */
    private suspend fun <T> safeList(label: String, fallback: T, block: suspend () -> T): T =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("${label}失败: ${e.message}")
            fallback
        }

    /**
     * Counterpart of safeList for blocks whose response is discarded: true once block returns
     * normally, false after a logged exception, with cancellation rethrown.
     */
    private suspend fun safeAction(label: String, block: suspend () -> Unit): Boolean =
        try {
            block()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("${label}失败: ${e.message}")
            false
        }

    /**
     * Adds the value only when it is non-null and not blank, storing it untrimmed, so " sh " is
     * sent with its spaces and "  " is skipped. The nullable receiver lets merchantId: String? use
     * the same helper.
     */
    private fun String?.addIfNotEmpty(params: MutableMap<String, String>, key: String) {
        if (this != null && isNotBlank()) params[key] = this
    }

    /** 查询参数：值非空且非空白时才放入 map（供顶层读取函数使用） */
    fun addIfNotEmpty(params: MutableMap<String, String>, key: String, value: String?) {
        value.addIfNotEmpty(params, key)
    }

    @JvmName("addIfNotEmptyTo")
    fun MutableMap<String, String>.addIfNotEmpty(key: String, value: String?) {
        value.addIfNotEmpty(this, key)
    }

    /** 依次取第一个非空白的字符串字段 */
    private fun JsonObject.stringFirst(vararg keys: String): String? =
        keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }

    private val cardJson = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    /** 对象直接解码，数组取第一个对象解码；其他形状或解码失败返回 null */
    private inline fun <reified T> decodeFirstJsonObjectOrNull(element: JsonElement?): T? {
        val obj = when (element) {
            is JsonObject -> element
            is JsonArray -> element.firstOrNull { it is JsonObject }
            else -> null
        } ?: return null
        return runCatching { cardJson.decodeFromJsonElement<T>(obj) }.getOrNull()
    }

    /**
     * Body counterpart of addIfNotEmpty with the same blank rule, for maps whose values are Any.
     */
    private fun putIfNotBlank(body: MutableMap<String, Any>, key: String, value: String?) {
        if (value != null && value.isNotBlank()) body[key] = value
    }

    /**
     * Returns the same map when it has entries, otherwise null, so ToolsRequest.get receives null
     * for an empty query.
     */
    private fun MutableMap<String, String>.whenNotEmpty(): Map<String, String>? =
        takeIf { it.isNotEmpty() }
}
