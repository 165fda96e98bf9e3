/*
 * Shows the group-buy home page as a Voyager screen, either on its own or embedded through one
 * shared body. That body collects many StateFlows from a screen model that is tagged by initial
 * city code and entry source. It also reads a shared config store. Launched effects fire on
 * visibility, top-of-stack and foreground changes: they load the first page, request location
 * permission and retry config loading. Scrolling near the end of the staggered grid triggers
 * paging. The city picker and full channel list are bottom sheets toggled by local flags.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.notification.PushSceneTracker
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.merchant.GroupBuyMerchantEntryScreen
import com.telravo.app.features.order.AllOrdersScreen

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

/**
 * The constructor values only seed the screen model; entrySource is used solely in the model tag
 * and is not passed to the model.
 */
class GroupBuyHomeScreen(
    private val initialCityCode: String = "",
    private val initialCityName: String = "",
    private val entrySource: String = "unknown"
) : Screen {
    /**
     * The plain Screen entry point runs the non-embedded body with no bottom inset and as active.
     */
    @Composable
    override fun Content() = Content(0.dp)

    @Composable
    fun Content(
        bottomInset: Dp,
        isActive: Boolean = true
    ) {
        HomeBody(
            embedded = false,
            bottomInset = bottomInset,
            isActive = isActive
        )
    }

    /**
     * Differs from Content only by passing embedded = true, which HomeHeader receives.
     */
    @Composable
    fun EmbeddedContent(
        bottomInset: Dp = 0.dp,
        isActive: Boolean = true
    ) {
        HomeBody(
            embedded = true,
            bottomInset = bottomInset,
            isActive = isActive
        )
    }

    /**
     * All visibility-driven loading is gated on isActive together with LocalIsTopScreen and
     * PushSceneTracker foreground state, so a hidden tab or covered screen does no loading.
     */
    @Composable
    private fun HomeBody(
        embedded: Boolean,
        bottomInset: Dp,
        isActive: Boolean
    ) {
        val navigator = LocalNavigator.currentOrThrow
        // The tag holds the city code and entry source but not the city name, so instances
        // differing only in name get the same tag.
        val screenModel = rememberScreenModel("groupbuy_home:$initialCityCode:$entrySource") {
            GroupBuyHomeScreenModel(initialCityCode = initialCityCode, initialCityName = initialCityName)
        }
        val home by screenModel.home.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isRefreshing by screenModel.isRefreshing.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val errorMessage by screenModel.errorMessage.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val cityName by screenModel.cityName.collectAsState()
        val currentCityCode by screenModel.cityCode.collectAsState()
        val cities by screenModel.cities.collectAsState()
        val locating by screenModel.locating.collectAsState()
        val locationGranted by screenModel.locationGranted.collectAsState()
        val locatedCityName by screenModel.locatedCityName.collectAsState()
        val locatedCityDetail by screenModel.locatedCityDetail.collectAsState()
        // Plain remember, not rememberSaveable, so open sheets close if the composition is
        // recreated.
        var showCityPicker by remember { mutableStateOf(false) }
        var showChannelSheet by remember { mutableStateOf(false) }
        val listState = rememberLazyStaggeredGridState()
        val config by GroupBuyConfigStore.config.collectAsState()

        // runCatching swallows config failures; the visibility effect below retries ensureLoaded
        // each time the screen becomes visible.
        LaunchedEffect(Unit) {
            runCatching { GroupBuyConfigStore.ensureLoaded() }
        }

        val isTopScreen = LocalIsTopScreen.current
        val isForeground = PushSceneTracker.foreground.value
        // Previous values start equal to the current ones, so the first composition never counts
        // as a resume.
        var previousVisible by remember { mutableStateOf(isActive) }
        var previousForeground by remember { mutableStateOf(isForeground) }
        var resumed by remember { mutableStateOf(false) }

        // Marks a return to the visible state so the effect below can react to it.
        LaunchedEffect(isActive, isForeground) {
            // Example: after switching away (isActive false), isActive becomes true while
            // foreground stays true; wasVisible is false, so resumed is set.
            val wasVisible = previousVisible && previousForeground
            if (!wasVisible && isActive && isForeground) {
                resumed = true
            }
            previousVisible = isActive
            previousForeground = isForeground
        }

        // The resumed flag stays set until the screen is also top of stack, and only then is it
        // consumed. A resume reloads only when there is no data and no load is running.
        LaunchedEffect(isActive, isTopScreen, isForeground, resumed) {
            if (!resumed || !isActive || !isTopScreen || !isForeground) return@LaunchedEffect
            resumed = false
            if (screenModel.home.value == null && !screenModel.isLoading.value) {
                screenModel.loadFirstPage()
            }
        }

        // Loads whenever the screen is visible, on top and foreground but the model has not yet
        // marked itself loaded. For example, this covers the first display.
        LaunchedEffect(isActive, isTopScreen, isForeground) {
            if (isActive && isTopScreen && isForeground && !screenModel.loaded.value) {
                screenModel.loadFirstPage()
            }
        }

        // Permission is requested and config retried on every change in these keys that leaves the
        // screen visible.
        LaunchedEffect(isActive, isTopScreen, isForeground) {
            val shouldLoadGroupBuy = isActive && isTopScreen && isForeground
            if (shouldLoadGroupBuy) {
                screenModel.requestLocationPermissionIfNeeded()
                runCatching { GroupBuyConfigStore.ensureLoaded() }
            }
        }

        // Collects titles in the order recommend, seckill, hot rank, then trims them and drops
        // blanks. It keeps the first copy of each duplicate and caps the list at 50. The result is
        // recomputed only when home changes.
        val recommendNames = remember(home) {
            val names = mutableListOf<String>()
            home?.recommend?.list?.forEach { deal -> names.add(deal.title) }
            home?.seckill?.items?.forEach { deal -> names.add(deal.title) }
            home?.hotRank?.forEach { ranking -> names.add(ranking.title) }
            names.map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(50)
        }

        // Updated-state holders let the collector below, started once per listState, read current
        // values and the current loadMore without restarting.
        val hasMoreState = rememberUpdatedState(hasMore)
        val isLoadingMoreState = rememberUpdatedState(isLoadingMore)
        val loadMoreState = rememberUpdatedState(remember(screenModel) { screenModel::loadMore })
        LaunchedEffect(listState) {
            // distinctUntilChanged plus filter calls loadMore only when the condition turns from
            // false to true. Loading sets isLoadingMore, which makes it false again, so staying at
            // the bottom triggers one request at a time.
            snapshotFlow {
                val layoutInfo = listState.layoutInfo
                val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
                // Example: with 20 items the threshold is 18, so a last visible index of 18 or 19
                // qualifies. With no items both values are 0, so an empty grid qualifies whenever
                // hasMore is true.
                val threshold = (layoutInfo.totalItemsCount - 2).coerceAtLeast(0)
                hasMoreState.value && !isLoadingMoreState.value && lastVisibleIndex >= threshold
            }.distinctUntilChanged().filter { shouldLoad ->
                shouldLoad
            }.collect {
                loadMoreState.value.invoke()
            }
        }

        Box(modifier = Modifier.fillMaxSize().background(GroupBuyColors.cardBg), contentAlignment = Alignment.TopStart) {
            Column(modifier = Modifier.fillMaxSize()) {
                HomeHeader(
                    cityName = cityName,
                    embedded = embedded,
                    voucherIconUrl = config.iconVoucher,
                    recommendNames = recommendNames,
                    onOpenVoucher = { if (GuestGate.requireLogin(GuestAction.Generic)) navigator.push(GroupBuyVoucherListScreen()) },
                    onOpenCity = {
                        screenModel.ensureCitiesLoaded()
                        showCityPicker = true
                    },
                    onOpenSearch = { keyword ->
                        if (GuestGate.requireLogin(GuestAction.Search)) {
                            // Search runs in the currently selected city, not the initial one.
                            navigator.push(GroupBuySearchScreen(currentCityCode, keyword))
                        }
                    }
                )
                // Branch order matters. The spinner or error view shows only when there is no
                // data, so a failed refresh still shows the existing content. The empty view needs
                // loaded with no data, and anything else, such as before the first load, shows the
                // spinner.
                when {
                    isLoading && home == null -> GroupBuyLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() && home == null -> GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { screenModel.loadFirstPage() }
                    )
                    // requireNotNull is needed because a delegated property cannot be smart-cast
                    // after the null check.
                    home != null -> HomeContent(
                        home = requireNotNull(home),
                        listState = listState,
                        isRefreshing = isRefreshing,
                        isLoadingMore = isLoadingMore,
                        hasMore = hasMore,
                        myOrdersIconUrl = config.iconMyOrders,
                        moreChannelIconUrl = config.iconMoreChannel,
                        onOpenOrders = { if (GuestGate.requireLogin(GuestAction.Order)) navigator.push(AllOrdersScreen()) },
                        onOpenCategory = { category -> navigator.push(GroupBuyListScreen(category.id, title = category.name, cityCode = currentCityCode)) },
                        onShowFullChannels = { showChannelSheet = true },
                        onOpenMerchant = { navigator.push(GroupBuyMerchantEntryScreen()) },
                        onRefresh = screenModel::refresh,
                        onLoadMore = screenModel::loadMore,
                        onOpenBanner = { banner ->
                            when (banner.linkType) {
                                // linkType 1 opens a deal and 2 a store; other types and blank
                                // link values do nothing.
                                1 -> if (banner.linkValue.isNotBlank()) navigator.push(GroupBuyDealDetailScreen(dealId = banner.linkValue, source = "banner"))
                                2 -> if (banner.linkValue.isNotBlank()) navigator.push(GroupBuyStoreDetailScreen(banner.linkValue))
                            }
                        },
                        onOpenDeal = { dealId -> navigator.push(GroupBuyDealDetailScreen(dealId, "home")) },
                        scrollBottomInset = bottomInset
                    )
                    // Reached when loading has finished without home data and without an error
                    // message.
                    loaded -> GroupBuyEmptyView(message = "团购暂时没有内容", modifier = Modifier.weight(1f), actionText = "刷新", onAction = { screenModel.loadFirstPage() })
                    else -> GroupBuyLoading(Modifier.weight(1f))
                }
            }

            if (showCityPicker) {
                val keyboardVisible = with(LocalDensity.current) {
                    // The bottom IME padding is positive only while the keyboard is shown.
                    WindowInsets.ime.asPaddingValues().calculateBottomPadding() > 0.dp
                }
                // While the keyboard is up, bottomInset is dropped because imePadding already
                // lifts the sheet; otherwise the two would add up.
                AppBottomSheet(title = "选择城市", onDismiss = { showCityPicker = false }, modifier = Modifier.padding(bottom = if (keyboardVisible) 0.dp else bottomInset).imePadding()) { close ->
                    CityPickerContent(
                        cities = cities,
                        currentCityCode = currentCityCode,
                        locatedCityName = locatedCityName,
                        locatedCityDetail = locatedCityDetail,
                        hasLocationPermission = locationGranted,
                        locating = locating,
                        onSelectCity = { city ->
                            screenModel.selectCity(city)
                            close()
                        },
                        onUseLocation = {
                            screenModel.useLocatedCity()
                            close()
                        },
                        onRequestLocation = screenModel::refreshLocation
                    )
                }
            }

            if (showChannelSheet) {
                // Channels come from the current home data, so the sheet is empty if home is null.
                AppBottomSheet(title = "全部频道", closeText = "关闭", onDismiss = { showChannelSheet = false }, modifier = Modifier.padding(bottom = bottomInset)) { close ->
                    HomeChannelGrid(
                        categories = home?.categories.orEmpty(),
                        myOrdersIconUrl = config.iconMyOrders,
                        onOpenOrders = { if (GuestGate.requireLogin(GuestAction.Order)) { close(); navigator.push(AllOrdersScreen()) } },
                        onOpenCategory = { category -> close(); navigator.push(GroupBuyListScreen(category.id, title = category.name, cityCode = currentCityCode)) }
                    )
                }
            }
        }
    }
}
