/*
 * Holds the group-buy home screen state as StateFlows and feeds it from three sources: the home
 * API, device location with reverse geocoding, and a manually chosen city saved in settings.
 * loadFirstPage fetches the first page and resets the recommend cursor, and loadMore appends later
 * pages by cursor. The location methods store coordinates and then ask for a reload. Only one
 * first-page load runs at a time, so a city change or location result that arrives during a load
 * is parked in a pending flag and replayed in loadFirstPage's finally block. The shown city name
 * is recomputed from the manual, located and server names after each such change.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.TencentReverseResult
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.TencentMapApi
import com.telravo.app.api.model.GroupBuyCity
import com.telravo.app.api.model.GroupBuyHomeData
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.features.chat.location.DeviceLocation
import com.telravo.app.features.chat.location.deviceLocationDistanceMeters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Prefers a county-level city district, then the city, then the province.
fun groupBuyLocatedCityLabel(result: TencentReverseResult): String {
    val province = result.province.trim()
    val city = result.city.trim()
    val district = result.district.trim()
    // A district is used only when it ends with 市 and differs from the city. For example, district
    // 昆山市 in city 苏州市 gives 昆山. District 朝阳区 fails the test, so city 北京市 gives 北京. A blank city
    // falls back to the province.
    return groupBuyCityShortName(district.takeIf { value ->
        value.endsWith("市") && value != city
    } ?: city.ifBlank { province })
}

fun groupBuyLocatedAddressLabel(result: TencentReverseResult): String {
    val address = result.address.trim()
    if (address.isNotBlank()) return address
    // Used only when the address is blank. The trimmed, non-blank parts are joined with no
    // separator, and distinct() drops repeats: province 北京市, city 北京市 and district 朝阳区 give
    // 北京市朝阳区.
    return listOf(result.province, result.city, result.district)
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .distinct()
        .joinToString("")
}

// Strips the first matching administrative suffix unless it is the whole name.
fun groupBuyCityShortName(name: String): String {
    if (name.isBlank()) return ""
    // The order matters. 特别行政区 and 地区 are checked before the shorter 区, so 香港特别行政区 becomes 香港
    // instead of losing only 区. Only one suffix is stripped, so 苏州市 becomes 苏州.
    val suffixes = listOf("特别行政区", "地区", "市", "省", "县", "区", "旗")
    // The length check keeps a name that is only a suffix, such as 市 alone, unchanged instead of
    // turning it into an empty string.
    val suffix = suffixes.firstOrNull { value -> name.endsWith(value) && name.length > value.length }
    return if (suffix == null) name else name.dropLast(suffix.length)
}

/**
 * 团购首页状态。
 *
 * 推荐列表按游标手动分页；换城时会丢弃旧页。
 * 定位成功后反查城市名用于展示；手动选择的城市优先于定位城市。
 */
class GroupBuyHomeScreenModel(
    initialCityCode: String = "",
    initialCityName: String = "",
) : ScreenModel {
    private val _cityCode = MutableStateFlow(initialCityCode)
    val cityCode: StateFlow<String> = _cityCode.asStateFlow()

    private val _cityName = MutableStateFlow(initialCityName)
    val cityName: StateFlow<String> = _cityName.asStateFlow()

    // 上次定位反查出的城市；不会覆盖用户手动选择的城市。
    private val _locatedCityName = MutableStateFlow("")
    val locatedCityName: StateFlow<String> = _locatedCityName.asStateFlow()

    // 定位城市的详细地址。
    private val _locatedCityDetail = MutableStateFlow("")
    val locatedCityDetail: StateFlow<String> = _locatedCityDetail.asStateFlow()

    // 定位进行中。
    private val _locating = MutableStateFlow(false)
    val locating: StateFlow<Boolean> = _locating.asStateFlow()

    // 当前设备是否已经授予位置权限。
    private val _locationGranted = MutableStateFlow(GroupBuyLocationStore.hasPermission())
    val locationGranted: StateFlow<Boolean> = _locationGranted.asStateFlow()

    private val _home = MutableStateFlow<GroupBuyHomeData?>(null)
    val home: StateFlow<GroupBuyHomeData?> = _home.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    /**
     * Set to true when each first-page load ends, whether it succeeded or failed, and never set
     * back to false.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _cities = MutableStateFlow<List<GroupBuyCity>>(emptyList())
    val cities: StateFlow<List<GroupBuyCity>> = _cities.asStateFlow()

    private val _loadingCities = MutableStateFlow(false)
    val loadingCities: StateFlow<Boolean> = _loadingCities.asStateFlow()

    private var citiesRequested = false
    /**
     * Cursor for the next recommend page. A blank value means there are no more pages. Each
     * first-page load replaces it with the server's nextCursor.
     */
    private var recommendCursor = ""
    /**
     * A non-blank value means the user picked a city. It blocks location-driven reloads and wins
     * in refreshCityName, and useLocatedCity clears it.
     */
    private var manualCityName = initialCityName
    /**
     * The last non-blank city name from the home response. It is shown only when both the manual
     * and located names are blank.
     */
    private var serverCityName = initialCityName

    // 最近一次定位坐标；定位失败不阻塞首页加载。
    private var latitude: Double? = null
    private var longitude: Double? = null
    /**
     * Makes ensureLocation fetch once. refreshLocation clears it, and sets it again in its finally
     * block only when no manual city is set, so with a manual city the next first-page load
     * fetches location again.
     */
    private var locationRequested = false

    // 定位结果在首刷进行中到达时记下待刷新，首刷结束后再刷新一次。
    private var pendingLocationReload = false

    // A city chosen while a first-page load runs is loaded once that load ends.
    private var pendingCityReload = false

    // Switching to the located city while a first-page load runs relocates once that load ends.
    private var pendingLocationRefresh = false

    // 用户翻到后面页后暂停首屏静默轮询，避免覆盖已累积列表；换城会重置。
    private var loadedMorePages = false

    /**
     * restoreSavedCity must run first so manualCityName is set before restoreLocatedCityName
     * checks it. Both run before loadFirstPage, so the first request already uses the restored
     * city code.
     */
    init {
        restoreSavedCity()
        restoreLocatedCityName()
        loadFirstPage()
    }

    /** 加载或刷新首页，并重置推荐列表分页。 */
    fun loadFirstPage(clear: Boolean = false) {
        // A call made while a load runs is dropped. Callers that must not lose their change set a
        // pending flag instead, and the finally block below replays it.
        if (_isLoading.value) return
        screenModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = ""
            // Clearing empties the screen, so a failure below shows an error message. Without
            // clear, the old data stays visible during the reload.
            if (clear) {
                _home.value = null
                recommendCursor = ""
                _hasMore.value = false
                loadedMorePages = false
            }
            try {
                // Does not wait for a fresh fix. It uses the store's cached or last known
                // coordinates, which may still be null, and may start a background fetch that
                // later asks for another reload.
                ensureLocation()
                val data = GroupBuyApi.getHome(
                    cityCode = _cityCode.value,
                    lat = latitude,
                    lng = longitude,
                )
                _home.value = data
                if (data.city.name.isNotBlank()) {
                    serverCityName = data.city.name
                    refreshCityName()
                }
                // The server's city code is adopted only when none is set, so a chosen or restored
                // city code is never replaced.
                if (_cityCode.value.isBlank() && data.city.code.isNotBlank()) {
                    _cityCode.value = data.city.code
                }
                recommendCursor = data.recommend.nextCursor
                _hasMore.value = recommendCursor.isNotBlank()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An error is shown only when nothing is on screen, so a failed refresh over
                // existing data keeps that data and stays silent. An ApiException with a null or
                // blank server message falls back to the generic text.
                if (_home.value == null) {
                    _errorMessage.value = if (e is ApiException) e.serverMessage?.ifBlank { "团购加载失败" } ?: "团购加载失败" else "网络异常，请稍后重试"
                }
                // 错误详情只在调试时打印。
                if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 首页加载失败: ${e.message}")
            } finally {
                _isLoading.value = false
                _isRefreshing.value = false
                _loaded.value = true
                // Pending work is replayed in priority order and at most one item runs. A chosen
                // city comes first and also discards a pending location reload, then a relocation,
                // then a location reload. _isLoading is already false here, so the replayed call's
                // own busy guard lets it through.
                if (pendingCityReload) {
                    pendingCityReload = false
                    pendingLocationReload = false
                    screenModelScope.launch { loadFirstPage(clear = true) }
                } else if (pendingLocationRefresh) {
                    pendingLocationRefresh = false
                    pendingLocationReload = false
                    screenModelScope.launch { refreshLocation() }
                } else if (pendingLocationReload) {
                    pendingLocationReload = false
                    screenModelScope.launch { reloadForLocation() }
                }
            }
        }
    }

    /** 手动刷新：由页面级刷新指示器承接反馈。 */
    fun refresh() {
        // _isRefreshing is cleared in loadFirstPage's finally block. The _isLoading check stops
        // the flag from being set when loadFirstPage would drop the call.
        if (_isLoading.value || _isRefreshing.value) return
        _isRefreshing.value = true
        loadFirstPage()
    }

    /** 静默刷新：不置刷新指示。 */
    fun refreshSilently() {
        if (_isLoading.value || _isRefreshing.value) return
        loadFirstPage()
    }

    /** 首页停留轮询入口；已经翻到后面页时跳过，避免覆盖已累积的列表。 */
    fun pollFirstPage() {
        // Polling stays off until a cleared reload resets loadedMorePages. A plain refresh or
        // silent refresh does not reset it.
        if (loadedMorePages) return
        refreshSilently()
    }

    /** 追加下一页推荐团购。 */
    fun loadMore() {
        // Skipped while a first-page load runs, because that load replaces both the list and the
        // cursor.
        if (_isLoading.value || _isLoadingMore.value || !_hasMore.value || recommendCursor.isBlank()) return
        // The cursor and the home snapshot are captured before the request, so the response can be
        // checked against the state at the time it was sent.
        val cursor = recommendCursor
        val requestHome = _home.value
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val recommend = GroupBuyApi.getRecommend(
                    cityCode = _cityCode.value,
                    cursor = cursor,
                    pageSize = PAGE_SIZE,
                )
                // A null or replaced home means the list was cleared or reloaded while this request
                // ran, so the page is dropped and the cursor is left as it was.
                val current = _home.value ?: return@launch
                // The comparison is by reference, so any new home value, even one with equal
                // content, causes the page to be dropped.
                if (current !== requestHome) return@launch
                // An empty page ends paging but leaves the cursor unchanged.
                if (recommend.list.isEmpty()) {
                    _hasMore.value = false
                    return@launch
                }
                // Deals whose id is already listed are skipped, and blank ids cannot be matched so
                // they are always appended. For example, existing ids {a, b} and the page [b, c,
                // blank] append c and the blank-id card.
                val existingIds = current.recommend.list.map { it.dealId }.toSet()
                // The new page's other fields, including nextCursor, are kept. Only its list is
                // replaced by old items followed by the new ones.
                val appended = recommend.copy(
                    list = current.recommend.list +
                        recommend.list.filter { it.dealId.isBlank() || it.dealId !in existingIds },
                )
                _home.value = current.copy(recommend = appended)
                loadedMorePages = true
                recommendCursor = recommend.nextCursor
                // A cursor that comes back unchanged also ends paging, so a repeated cursor cannot
                // make the same page load again and again.
                _hasMore.value = recommendCursor.isNotBlank() && recommendCursor != cursor
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 失败时保留分页状态，可再次加载。
                if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 推荐加载更多失败: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /** 选择城市：城市名优先取本地城市目录中的名称。 */
    fun selectCity(city: GroupBuyCity) {
        // The catalog name wins over the passed name. Reselecting the same code with the same
        // resolved name returns early and does nothing.
        val cityName = GroupBuyCityCatalog.findByCode(city.code)?.name ?: city.name
        if (city.code == _cityCode.value && cityName == manualCityName) return
        manualCityName = cityName
        saveCity(city.copy(name = cityName))
        _cityCode.value = city.code
        refreshCityName()
        // A relocation parked by useLocatedCity is dropped because the manual city now wins. If a
        // load is running, the new city loads when it ends, with the list cleared.
        pendingLocationRefresh = false
        if (_isLoading.value) pendingCityReload = true else loadFirstPage(clear = true)
    }

    /** 使用定位城市：清除手动城市后刷新定位，并等定位反查补齐城市展示。 */
    fun useLocatedCity() {
        // Clearing manualCityName first lets reloadForLocation and refreshLocation's finally block
        // go ahead. The blank city code lets the next home request pick the city from the
        // coordinates.
        manualCityName = ""
        clearSavedCity()
        _cityCode.value = ""
        _locatedCityName.value = ""
        _locatedCityDetail.value = ""
        runCatching {
            SettingsManager.remove(PREF_LOCATED_CITY_NAME)
            SettingsManager.remove(PREF_LOCATED_CITY_DETAIL)
        }
        refreshCityName()
        // refreshLocation returns at once while a load runs, so the relocation is parked for
        // loadFirstPage's finally block. A pending city reload is dropped because the manual city
        // was just cleared.
        if (_isLoading.value) {
            pendingCityReload = false
            pendingLocationRefresh = true
        }
        refreshLocation()
    }

    /** 重新定位：用户手动要求刷新设备位置，并在未选择手动城市时据此刷新附近列表。 */
    fun refreshLocation() {
        if (_isLoading.value || _locating.value) return
        _locating.value = true
        _locatedCityName.value = ""
        _locatedCityDetail.value = ""
        refreshCityName()
        // Invalidating the store and clearing locationRequested force a fresh fix instead of
        // reusing a cached one.
        GroupBuyLocationStore.invalidate()
        locationRequested = false
        screenModelScope.launch {
            try {
                val loc = GroupBuyLocationStore.ensureLoadedWithPermission(
                    "开启定位后，团购会按你所在的城市推荐附近的套餐和门店",
                )
                // A null result keeps the previous coordinates and only re-reads the permission
                // state.
                if (loc != null) {
                    _locationGranted.value = true
                    latitude = loc.latitude
                    longitude = loc.longitude
                    applyLocatedCityName(loc)
                } else {
                    _locationGranted.value = GroupBuyLocationStore.hasPermission()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 重新定位失败: ${e.message}")
            } finally {
                _locating.value = false
                // 定位刷新只影响“使用定位城市”的首页；用户手动换城时只更新定位 UI，避免打断手动城市推荐。
                if (manualCityName.isBlank()) {
                    locationRequested = true
                    reloadForLocation()
                }
            }
        }
    }

    /**
     * 进入团购首页且尚未授权时主动触发系统定位授权弹窗。
     */
    fun requestLocationPermissionIfNeeded() {
        if (_locating.value) return
        // Without permission, the prompt is shown. The granted flag is read back from the store
        // afterwards, because the user may decline.
        if (!GroupBuyLocationStore.hasPermission()) {
            _locating.value = true
            screenModelScope.launch {
                try {
                    val loc = GroupBuyLocationStore.ensureLoadedWithPermission(
                        "开启定位后，团购会按你所在的城市推荐附近的套餐和门店"
                    )
                    _locationGranted.value = GroupBuyLocationStore.hasPermission()
                    if (loc != null) {
                        applyCoordinates(loc)
                        applyLocatedCityName(loc)
                        if (manualCityName.isBlank()) reloadForLocation()
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 可见性触发定位失败: ${e.message}")
                } finally {
                    _locating.value = false
                }
            }
            return
        }
        // 已授权：同步状态；若当前没有坐标则补取一次并刷新列表。
        _locationGranted.value = true
        // With permission already granted, a fetch starts only when no coordinates are known yet.
        // The reload happens only when no manual city is set.
        if (latitude == null && longitude == null) {
            _locating.value = true
            screenModelScope.launch {
                try {
                    val loc = GroupBuyLocationStore.ensureLoaded(6_000L)
                    if (loc != null) {
                        applyCoordinates(loc)
                        applyLocatedCityName(loc)
                        if (manualCityName.isBlank()) {
                            reloadForLocation()
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 补取定位失败（静默降级）: ${e.message}")
                } finally {
                    _locating.value = false
                }
            }
        }
    }

    /** 首页首次加载前静默取定位；缓存可用时立即带入，否则先用上次已知坐标，后台补取后按需重刷。 */
    private suspend fun ensureLocation() {
        // 只触发一次定位，refreshLocation 会重置；定位失败也不阻塞首页打开。
        if (locationRequested) return
        // The flag is set before any work, so a concurrent or later first-page load does not start
        // a second fetch.
        locationRequested = true
        // A fix already held by the store is used as it is, with no background fetch and no
        // reverse geocoding.
        val current = GroupBuyLocationStore.current()
        if (current != null) {
            applyCoordinates(current)
            return
        }
        // 无缓存坐标时：优先用上次成功定位的值立即首刷；后台再补取本次位置并刷新。
        val cachedFallback = GroupBuyLocationStore.lastKnown()
        // With a last known fix, the first request already carries coordinates while the fresh fix
        // is fetched. Without one, the first request goes out with null coordinates.
        if (cachedFallback != null) {
            applyCoordinates(cachedFallback)
        }
        _locating.value = true
        // The fresh fix is fetched in a separate coroutine so the home request does not wait for
        // it. A fetch error becomes null, and the permission flag is re-read either way.
        screenModelScope.launch {
            try {
                val loc = try {
                    GroupBuyLocationStore.ensureLoaded(6_000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 定位失败（静默降级）: ${e.message}")
                    null
                }
                _locationGranted.value = GroupBuyLocationStore.hasPermission()
                if (loc != null) {
                    applyCoordinates(loc)
                    applyLocatedCityName(loc)
                    // 首次无缓存时先用空坐标首刷，补到真实定位后重刷附近范围；若和缓存值几乎相同就不重复刷新。
                    if (manualCityName.isBlank() && (cachedFallback == null || deviceLocationDistanceMeters(cachedFallback, loc) > LOCATION_RELOAD_DISTANCE_M)) {
                        reloadForLocation()
                    }
                }
            } finally {
                _locating.value = false
            }
        }
    }

    /** 同步首页坐标与授权状态。 */
    private fun applyCoordinates(loc: DeviceLocation) {
        // Having a fix is treated as proof of permission, so the granted flag is set here as well.
        _locationGranted.value = true
        latitude = loc.latitude
        longitude = loc.longitude
    }

    /**
     * 定位刷新后重拉列表。首刷进行中不能直接叠请求：先标记待落地定位刷新，
     * [loadFirstPage] 结束时会补一次刷新，避免首刷返回后停在旧位置。
     */
    private fun reloadForLocation() {
        if (manualCityName.isNotBlank()) return
        if (_isLoading.value) {
            pendingLocationReload = true
            return
        }
        // Clearing the code lets the server resolve the city from the new coordinates.
        // loadFirstPage then adopts the code it returns.
        _cityCode.value = ""
        loadFirstPage()
    }

    /** 定位成功后反查城市名，失败只记录日志。 */
    private suspend fun applyLocatedCityName(loc: DeviceLocation) {
        val reverse = try {
            TencentMapApi.reverseGeocode(loc.latitude, loc.longitude)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 定位反查城市失败: ${e.message}")
            null
        }
        // When reverse geocoding fails or yields no label, the located name and detail are left as
        // they were (blank right after refreshLocation cleared them), and nothing is saved.
        val locatedCityName = reverse?.let { groupBuyLocatedCityLabel(it) }.orEmpty()
        if (locatedCityName.isBlank()) return
        _locatedCityName.value = locatedCityName
        _locatedCityDetail.value = reverse?.let { groupBuyLocatedAddressLabel(it) }.orEmpty()
        saveLocatedCityName()
        refreshCityName()
    }

    /** 保存定位反查城市，下次进入首页时恢复展示。 */
    private fun saveLocatedCityName() {
        val result = runCatching {
            SettingsManager.put(PREF_LOCATED_CITY_NAME, _locatedCityName.value)
            SettingsManager.put(PREF_LOCATED_CITY_DETAIL, _locatedCityDetail.value)
        }
        result.exceptionOrNull()?.let {
            if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 保存定位城市失败: ${it.message}")
        }
    }

    /** 恢复上次定位城市（仅在未手动选城时）。 */
    private fun restoreLocatedCityName() {
        if (manualCityName.isNotBlank()) return
        // Only the trimmed name decides whether to restore. The detail is restored as stored,
        // without trimming.
        val cachedCityName = runCatching { SettingsManager.get(PREF_LOCATED_CITY_NAME, "") }
            .getOrDefault("")
            .trim()
        if (cachedCityName.isNotBlank()) {
            _locatedCityName.value = cachedCityName
            _locatedCityDetail.value = runCatching { SettingsManager.get(PREF_LOCATED_CITY_DETAIL, "") }
                .getOrDefault("")
            refreshCityName()
        }
    }

    /** 城市展示优先级：手动城市 > 上次定位城市 > 服务端兜底城市。 */
    private fun refreshCityName() {
        // For example, a blank manual name, located name 杭州 and server name 北京 show 杭州. If all
        // three are blank, the shown name becomes blank.
        val displayCity = if (manualCityName.isNotBlank()) manualCityName else _locatedCityName.value
        _cityName.value = displayCity.ifBlank { serverCityName }
    }

    /** 恢复手动城市为显式城市展示；离开页面后不丢失上次选择。 */
    private fun restoreSavedCity() {
        // Skipped when a city code was passed in, so an explicit initial city is not replaced by
        // the saved one.
        if (_cityCode.value.isNotBlank()) return
        runCatching { SettingsManager.remove(PREF_CITY_NATIONWIDE) }
        val savedCode = runCatching { SettingsManager.get(PREF_CITY_CODE, "") }.getOrDefault("").trim()
        val savedName = runCatching { SettingsManager.get(PREF_CITY_NAME, "") }.getOrDefault("").trim()
        // Both the code and the name must be saved. A code saved on its own is ignored and the
        // screen starts in located mode.
        if (savedCode.isNotBlank() && savedName.isNotBlank()) {
            val cityName = GroupBuyCityCatalog.findByCode(savedCode)?.name ?: savedName
            _cityCode.value = savedCode
            manualCityName = cityName
            _cityName.value = cityName
            // When the catalog name differs from the stored one, the stored name is rewritten so
            // later restores match.
            if (cityName != savedName) {
                saveCity(GroupBuyCity(code = savedCode, name = cityName))
            }
        }
    }

    /**
     * Save failures are only logged, and only in debug builds. The in-memory selection still
     * changes.
     */
    private fun saveCity(city: GroupBuyCity) {
        val result = runCatching {
            SettingsManager.put(PREF_CITY_CODE, city.code)
            SettingsManager.put(PREF_CITY_NAME, city.name)
        }
        result.exceptionOrNull()?.let {
            if (AppConfig.App.debug) println("🟡 [GroupBuyHome] 保存城市选择失败: ${it.message}")
        }
    }

    /**
     * Removal failures are ignored without logging.
     */
    private fun clearSavedCity() {
        runCatching {
            SettingsManager.remove(PREF_CITY_CODE)
            SettingsManager.remove(PREF_CITY_NAME)
            SettingsManager.remove(PREF_CITY_NATIONWIDE)
        }
    }

    /** 城市列表只保留已开通城市；一个都没开通时展示全部。 */
    fun ensureCitiesLoaded() {
        // The flag is set before launching, so repeated calls during the request do not start
        // another one. Cities are requested once per model instance, unless the list came back
        // empty (getCities gives an empty list on failure).
        if (citiesRequested) return
        citiesRequested = true
        screenModelScope.launch {
            _loadingCities.value = true
            try {
                val response = GroupBuyApi.getCities(false)
                if (response.list.isEmpty()) citiesRequested = false
                // Keeps only open cities. If no city is open, the full list is shown, and an empty
                // response leaves the list empty.
                _cities.value = response.list.filter { it.isOpen }.ifEmpty { response.list }
            } finally {
                _loadingCities.value = false
            }
        }
    }

    companion object {
        /**
         * Used only by loadMore. The first page's size is decided by the home response.
         */
        private const val PAGE_SIZE = 15
        private const val PREF_CITY_CODE = "groupbuy_home_city_code"
        private const val PREF_CITY_NAME = "groupbuy_home_city_name"
        private const val PREF_CITY_NATIONWIDE = "groupbuy_home_city_nationwide"
        private const val PREF_LOCATED_CITY_NAME = "groupbuy_located_city_name"
        private const val PREF_LOCATED_CITY_DETAIL = "groupbuy_located_city_detail"
        /**
         * Threshold in meters for the result of deviceLocationDistanceMeters in ensureLocation.
         */
        private const val LOCATION_RELOAD_DISTANCE_M = 1000.0
        private const val TAG = "GroupBuyHome"

        // 首页停留轮询周期。
        const val HOME_POLL_INTERVAL_MS = 30_000L
    }
}
