/*
 * Shows a mall of numbers for sale, with a tab per list, a search field, category or length tabs
 * with chip filters, and a purchase sheet. All screen state lives in remembered variables inside
 * Content. Items and tags load once, and the payment config is fetched each time the sheet opens.
 * Every recomposition recomputes the derived lists from that state: on-sale items, top-level and
 * child tags, top tabs, recommend groups, the filtered list and search results. The child
 * composables write back through callbacks, and a purchase goes through a teen-mode check before
 * it is launched in the screen's coroutine scope.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.NumberMallItem
import com.telravo.app.api.model.NumberMallTag
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.mine.PayIcons
import com.telravo.app.features.profile.mine.payChannels
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class NumberMallScreen : Screen {
    @Composable
    override fun Content() {
        // Selects the list shown (0 reads items, any other value reads searchItems), and a value
        // of 1 is passed to the sheet as registered.
        var tabIndex by remember { mutableStateOf(0) }
        // Holds a tab key, with "推荐" as the recommend tab; it can point to a tab that no longer
        // exists, so reads go through activeSelectedTab.
        var selectedTab by remember { mutableStateOf("推荐") }
        var tags by remember { mutableStateOf<List<NumberMallTag>?>(null) }
        // Holds a local chip id of the form "local:<name>", used only when there are no category
        // tags.
        var subTag by remember { mutableStateOf("") }
        // Holds a child tag id, used only when category tags exist.
        var secondaryTagId by remember { mutableStateOf("") }
        var searchText by remember { mutableStateOf("") }
        val scope = rememberCoroutineScope()
        var items by remember { mutableStateOf<List<NumberMallItem>>(emptyList()) }
        var searchItems by remember { mutableStateOf<List<NumberMallItem>>(emptyList()) }
        var itemsLoading by remember { mutableStateOf(false) }
        var searchLoading by remember { mutableStateOf(false) }
        var sheetOpen by remember { mutableStateOf(false) }
        var selectedItem by remember { mutableStateOf<NumberMallItem?>(null) }
        var payConfig by remember { mutableStateOf(PaymentChannelsConfig()) }
        var purchaseDesc by remember { mutableStateOf("") }
        var purchasing by remember { mutableStateOf(false) }
        var teenBlocked by remember { mutableStateOf(false) }

        // The four callbacks let the loader set both item lists and both loading flags; the Unit
        // key runs it once per entry into composition.
        LaunchedEffect(Unit) { loadNumberMall({ items = it }, { itemsLoading = it }, { searchItems = it }, { searchLoading = it }) }
        LaunchedEffect(Unit) { tags = loadTags() }
        // Keyed on sheetOpen, so the config is refetched on every open; closing the sheet restarts
        // the effect but skips the load.
        LaunchedEffect(sheetOpen) {
            if (sheetOpen) {
                payConfig = loadPayConfig()
            }
        }

        // Only numbers that are still on sale
        val available = (if (tabIndex == 0) items else searchItems)
            .filter { it.saleStatus == "available" && it.status == 1 }
        // Top-level categories have no parent (blank or "0")
        val modelTags = (tags ?: emptyList())
            .filter { it.parentId.isBlank() || it.parentId == "0" }
            .mapNotNull { tag ->
                val name = tag.name.trim()
                // Names are trimmed before use, and tags whose trimmed name is empty are dropped.
                if (name.isEmpty()) null else tag.copy(name = name)
            }
        // Stays false both while tags is still null and when no named top-level tag exists; in
        // both cases the screen falls back to length buckets.
        val hasCategoryTags = tags != null && modelTags.isNotEmpty()
        val subTags = (tags ?: emptyList())
            .filter { it.parentId.isNotBlank() && it.parentId != "0" }
            .mapNotNull { tag ->
                val name = tag.name.trim()
                if (name.isEmpty()) null else tag.copy(name = name)
            }
        val lengthTabs = mallLengthBuckets(available)
        // A category becomes a tab only if at least one on-sale item matches it, so sold-out
        // categories drop out.
        val topTabs = if (hasCategoryTags) {
            modelTags
                .filter { level -> available.any { mallMatchesLevel(it, level) } }
                .map { MallTopTab(it.id, it.name) }
        } else {
            lengthTabs.map { MallTopTab(it.key, it.label) }
        }
        val mallTabs = listOf(MallTopTab("推荐", "推荐")) + topTabs
        // If the selected category's last item sells out, its tab vanishes and the view falls back
        // to "推荐" without changing selectedTab.
        val activeSelectedTab = if (selectedTab == "推荐" || topTabs.any { it.key == selectedTab }) {
            selectedTab
        } else {
            "推荐"
        }
        // In category mode only activeCategory can be set, and otherwise only activeBucket; on
        // "推荐" both are null.
        val activeCategory = if (hasCategoryTags) modelTags.firstOrNull { it.id == activeSelectedTab } else null
        val activeBucket = if (hasCategoryTags) null else lengthTabs.firstOrNull { it.key == activeSelectedTab }
        val activeSubTags = activeCategory?.let { category ->
            subTags.filter { it.parentId == category.id }
        } ?: emptyList()
        // A secondaryTagId left over from another category matches nothing here and so applies no
        // child filter.
        val activeSecondaryTag = activeSubTags.firstOrNull { it.id == secondaryTagId }
        val chipTags = if (hasCategoryTags) {
            emptyList()
        } else {
            // Each MallChipOrder entry X becomes a tag with id "local:X", which is the id subTag
            // is compared against.
            MallChipOrder.map { tag -> NumberMallTag(id = "local:$tag", name = tag) }
        }
        val activeKeyword = chipTags.firstOrNull { it.id == subTag }
        // Category mode filters by level and then by the optional child tag; bucket mode filters
        // by number length and then the keyword chip; on "推荐" the result is empty.
        val visibleItems = activeCategory?.let { category ->
            available
                .filter { mallMatchesLevel(it, category) }
                .filter { activeSecondaryTag?.let { sub -> mallMatchesSubTag(it, sub) } ?: true }
        } ?: activeBucket?.let { active ->
            available
                .filter { active.match(it.number.length) }
                .filter { mallMatchesTagFilter(it, activeKeyword, null) }
        } ?: emptyList()
        // The shortest numbers come first, and sortedBy keeps the incoming order among numbers of
        // equal length.
        val sortedItems = visibleItems.sortedBy { it.number.length }
        // These are the groups for the recommend tab; an item matching two top-level tags appears
        // in both groups.
        val lengthGroups = if (hasCategoryTags) {
            val grouped = modelTags.mapNotNull { tag ->
                val child = available.filter { mallMatchesLevel(it, tag) }
                if (child.isEmpty()) null else MallRecommendGroup(tag.id, tag.name, child)
            }
            // Items that match no top-level tag are gathered into a "__untagged__" group, which is
            // added only if non-empty.
            val untagged = available.filterNot { item ->
                modelTags.any { mallMatchesLevel(item, it) }
            }
            if (untagged.isEmpty()) grouped else grouped + MallRecommendGroup("__untagged__", "未分类", untagged)
        } else {
            lengthTabs.mapNotNull { bucket ->
                val child = available.filter { bucket.match(it.number.length) }
                if (child.isEmpty()) null else MallRecommendGroup(bucket.key, bucket.label, child)
            }
        }
        val query = searchText.trim()
        val isSearchMode = query.isNotEmpty()
        // The search only filters the on-sale items already loaded for the current list; nothing
        // is queried here.
        val searchResults = if (isSearchMode) {
            available.filter { mallMatchesKeyword(it, query) }.sortedBy { it.number.length }
        } else {
            emptyList()
        }
        // Clears purchaseDesc so a note typed for one item does not carry over to the next.
        val openSheet: (NumberMallItem) -> Unit = { item ->
            selectedItem = item
            purchaseDesc = ""
            sheetOpen = true
        }
        val closeSheet = {
            sheetOpen = false
            selectedItem = null
        }

        Box(Modifier.fillMaxSize().background(Color(0xFFF9FAFB))) {
            Column(Modifier.fillMaxSize().imePadding()) {
                MallHeader(
                    tabIndex = tabIndex,
                    onTabIndexChange = { nextIndex ->
                        tabIndex = nextIndex
                        selectedTab = "推荐"
                        subTag = ""
                        secondaryTagId = ""
                        searchText = ""
                    },
                    onBack = { AppNavigator.pop() },
                )
                MallSearchBar(
                    value = searchText,
                    onChange = { searchText = it.take(30) },
                    onClear = { searchText = "" },
                )
                if (if (tabIndex == 0) itemsLoading else searchLoading) {
                    if (!isSearchMode) {
                        MallLengthTabBar(mallTabs, activeSelectedTab, { key ->
                            selectedTab = key
                            // Chip and child-tag selections belong to the previous tab, so they
                            // are cleared on every tab change.
                            subTag = ""
                            secondaryTagId = ""
                        })
                        if (hasCategoryTags && activeSubTags.isNotEmpty()) {
                            // The leading option has an empty id, which clears secondaryTagId and
                            // so shows the whole category.
                            MallChipRow(
                                items = listOf(MallChipOption("", "全部")) + activeSubTags.map { MallChipOption(it.id, it.name) },
                                selectedId = activeSecondaryTag?.id.orEmpty(),
                                onSelect = { secondaryTagId = it },
                            )
                        } else if (!hasCategoryTags && chipTags.isNotEmpty()) {
                            MallChipRow(
                                items = listOf(MallChipOption("", "全部")) + chipTags.map { MallChipOption(it.id, it.name) },
                                selectedId = activeKeyword?.id.orEmpty(),
                                onSelect = { subTag = it },
                            )
                        }
                    }
                    // The checks run in order: with nothing on sale, EmptyState wins even in
                    // search mode, and search results take the place of the tab content.
                    if (available.isEmpty()) {
                        EmptyState()
                    } else if (isSearchMode) {
                        MallSearchResultList(query, searchResults, openSheet)
                    } else if (activeSelectedTab == "推荐") {
                        MallRecommendList(lengthGroups, { key ->
                            if (key == "__untagged__") return@MallRecommendList
                            selectedTab = key
                            subTag = ""
                            secondaryTagId = ""
                        }, openSheet)
                    } else {
                        MallLengthList(sortedItems, openSheet, "该筛选下暂无靓号")
                    }
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MallBlue)
                    }
                }
            }
            NumberPurchaseSheet(
                open = sheetOpen,
                item = selectedItem,
                registered = tabIndex == 1,
                desc = purchaseDesc,
                onDescChange = { purchaseDesc = it },
                payChannels = buildList {
                    // Balance is always offered first; the other channels appear only if their
                    // config flag is on, and unknown keys are dropped.
                    add(PayChannel("balance", "余额", "balance", PayIcons.alipay))
                    addAll(payChannels.filter {
                        when (it.key) {
                            "wechat" -> payConfig.wechatPayEnabled
                            "douyin" -> payConfig.douyinPayEnabled
                            "alipay" -> payConfig.alipayPayEnabled
                            else -> false
                        }
                    })
                },
                purchasing = purchasing,
                onDismiss = closeSheet,
                onPurchase = { item, payMethod, groupId ->
                    if (TeenModeGuard.isEnabled()) {
                        // In teen mode the sheet closes and the block dialog shows instead of
                        // starting a purchase.
                        sheetOpen = false
                        teenBlocked = true
                    } else scope.launch {
                        // purchaseNumber receives setters for the purchasing flag, the sheet, the
                        // selection and both item lists, so it can update screen state directly.
                        purchaseNumber(item.id, payMethod, groupId, { purchasing = it }, { sheetOpen = it }, { selectedItem = it }, tabIndex, { items = it }, { searchItems = it })
                    }
                },
            )
            // The dialog's dismiss callback clears teenBlocked, which hides it.
            if (teenBlocked) TeenModeBlockDialog({ teenBlocked = false }, "购买靓号")
        }
    }
}
