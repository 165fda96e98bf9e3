/*
 * Shows a bottom sheet where the user drills from province to city to district, and returns the
 * chosen district with its quota figures through onPicked, then calls onDismiss. All list loads go
 * through load(), which cancels the previous loadJob so only the newest request can fill options,
 * loading and error. On first composition, a one-time effect restores the initial province and
 * city codes by calling listRegions up to three times in a row. Picking a district other than the
 * initial one first fetches live quota with getRegionQuota; pickingCode blocks other row clicks
 * until that call finishes. GbCrumb draws the breadcrumb steps, each of which reloads its own
 * level.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.GroupBuyProviderApi
import com.telravo.app.api.model.GroupBuyRegionOption
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.gbMerchantErrorText
import com.telravo.app.features.merchant.components.MerchantField

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Prefix for the debug log line printed when a region list fails to load.
 */
private const val TAG = "GroupBuyProviderRegionPicker"

/**
 * Green used for the remaining-quota status text on district rows that are open and not full.
 */
private val Color6DGreen = Color(0xFF16A34A)

/**
 * 省→市→区三级选到**县区**为止；区县行展示是否开放/剩余名额。
 */
@Composable
fun GroupBuyProviderRegionPickerSheet(
    initialProvinceCode: String = "",
    initialCityCode: String = "",
    initialDistrictCode: String = "",
    onDismiss: () -> Unit,
    onPicked: (GbPickedRegion) -> Unit,
) {
    // Drives the title, the search field, the breadcrumb highlight and what a row tap does; load()
    // and the restore effect are the only places that change it.
    var level by remember { mutableStateOf(1) } // 1 省 2 市 3 区
    // Holds the raw list for the current level; filtered is derived from it and from search.
    var options by remember { mutableStateOf<List<GroupBuyRegionOption>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }

    // Selected province and city from the breadcrumb path; their codes and names are copied into
    // GbPickedRegion, and they decide whether the city and district crumbs can reload anything.
    var province by remember { mutableStateOf<GroupBuyRegionOption?>(null) }
    var city by remember { mutableStateOf<GroupBuyRegionOption?>(null) }
    /** 正在查询名额的区县 code（该行显示「查询中…」）. */
    var pickingCode by remember { mutableStateOf("") }
    // Holds the in-flight list request, whether from load() or the restore effect, so a newer
    // request can cancel it before starting.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    val scope = rememberCoroutineScope()

    // Resets the search and error, switches to targetLevel at once so the title and crumbs update
    // before data arrives, and then replaces options with the children of parentCode. An empty
    // parentCode is what the crumb and restore code pass to list provinces.
    fun load(parentCode: String, targetLevel: Int) {
        loading = true
        error = ""
        search = ""
        level = targetLevel
        // Cancelling first stops an older, slower response from overwriting the options of the
        // level just switched to.
        loadJob?.cancel()
        loadJob = scope.launch {
            try {
                options = GroupBuyProviderApi.listRegions(parentCode)
                // An empty result is shown as an error message, and the error branch below is
                // checked before the no-match message.
                if (options.isEmpty()) error = "该区域下暂无可选区划"
            } catch (e: CancellationException) {
                // Rethrown so cancellation by a newer load() is not shown to the user as a load
                // failure.
                throw e
            } catch (e: Exception) {
                options = emptyList()
                error = gbMerchantErrorText(e)
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [$TAG] 加载区划失败 parent=$parentCode: ${e.message}")
                }
            } finally {
                // A cancelled job skips this step, so it cannot clear the loading flag that its
                // replacement has just set.
                if (isActive) loading = false
            }
        }
    }

    // Keyed on Unit, so it runs once when the sheet enters composition. Example: if
    // initialProvinceCode matches but initialCityCode does not, the sheet ends on level 2 and
    // shows that province's cities.
    LaunchedEffect(Unit) {
        // Registered as loadJob, so a crumb tapped meanwhile cancels this restore.
        loadJob = coroutineContext[Job]
        loading = true
        try {
            val provinces = GroupBuyProviderApi.listRegions("")
            options = provinces
            val targetProvince = provinces.firstOrNull { it.code == initialProvinceCode }
            // No matching province, which includes an empty initialProvinceCode: the sheet stays
            // on the province list it just loaded.
            if (targetProvince == null) {
                level = 1
                return@LaunchedEffect
            }
            province = targetProvince
            // The fetched cities are assigned to options only if the city match fails; otherwise
            // the district list replaces them.
            val cities = GroupBuyProviderApi.listRegions(targetProvince.code)
            val targetCity = cities.firstOrNull { it.code == initialCityCode }
            if (targetCity == null) {
                options = cities
                level = 2
                return@LaunchedEffect
            }
            city = targetCity
            options = GroupBuyProviderApi.listRegions(targetCity.code)
            level = 3
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // On failure partway through, level and options keep whatever was already set, and the
            // error text takes the place of the list.
            error = gbMerchantErrorText(e)
        } finally {
            if (isActive) loading = false
        }
    }

    val title = when (level) {
        1 -> "选择省份"
        2 -> "选择城市"
        else -> "选择区县（服务范围）"
    }
    // Recomputed only when options or search change. Matching is a plain substring test on
    // displayName after trimming, so typing " 海 " matches any name containing "海".
    val filtered = remember(options, search) {
        val key = search.trim()
        if (key.isBlank()) options else options.filter { it.displayName.contains(key) }
    }

    // Every node below draws inside the app's shared bottom sheet, titled from the current level.
    AppBottomSheet(title = title, onDismiss = onDismiss) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The province crumb clears the city and reloads all provinces. The province
                // itself is kept, so its name stays on the crumb until another one is picked.
                GbCrumb(province?.displayName ?: "省份", active = level == 1) {
                    city = null
                    load("", 1)
                }
                Text(" › ", color = GroupBuyColors.hintText, fontSize = 12.sp)
                GbCrumb(city?.displayName ?: "城市", active = level == 2) {
                    // Does nothing until a province is set, so a sheet that never left level 1
                    // cannot jump to cities.
                    province?.let { load(it.code, 2) }
                }
                Text(" › ", color = GroupBuyColors.hintText, fontSize = 12.sp)
                GbCrumb("区县", active = level == 3) {
                    city?.let { load(it.code, 3) }
                }
            }
            Spacer(Modifier.height(10.dp))
            if (level >= 2) {
                MerchantField(
                    value = search,
                    onValueChange = { search = it.take(20) },
                    placeholder = if (level == 2) "搜索城市" else "搜索区县 / 县级市",
                    keyboardType = KeyboardType.Text,
                )
                Spacer(Modifier.height(8.dp))
            }
            Column(modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())) {
                // Order matters: loading hides everything else, then an error hides the list, and
                // only then is an empty filter result reported.
                when {
                    loading -> Text(
                        text = "加载中…",
                        color = GroupBuyColors.hintText,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                    error.isNotBlank() -> Text(
                        text = error,
                        color = GroupBuyColors.accent,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                    filtered.isEmpty() -> Text(
                        text = if (level >= 2) "没有匹配的区划" else "暂无可选区划",
                        color = GroupBuyColors.hintText,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                    else -> {
                        filtered.forEach { opt ->
                            // 区级（level 3）：「未开放」或名额已满的区县置灰显示
                            val disabled = level == 3 && (!opt.quotaOpen || opt.remaining <= 0)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 2.dp)
                                    .background(GroupBuyColors.cardBg, RoundedCornerShape(10.dp))
                                    .then(
                                        if (pickingCode.isBlank()) {
                                            // Rows get a click handler only while no quota lookup
                                            // is running, so a second district cannot be submitted
                                            // until pickingCode is cleared.
                                            Modifier.groupBuyClickable {
                                                when (level) {
                                                    1 -> {
                                                        province = opt
                                                        city = null
                                                        // Choosing a province drops any earlier city, so the
                                                        // city crumb falls back to its placeholder until a
                                                        // new one is chosen.
                                                        load(opt.code, 2)
                                                    }
                                                    2 -> {
                                                        city = opt
                                                        load(opt.code, 3)
                                                    }
                                                    else -> {
                                                        // 区县级：初始区县直接回调，其余区县先实时查询名额再回调。
                                                        if (opt.code == initialDistrictCode) {
                                                            onPicked(GbPickedRegion(
                                                                code = opt.code,
                                                                province = province?.name.orEmpty(),
                                                                city = city?.name.orEmpty(),
                                                                district = opt.name,
                                                                provinceCode = province?.code.orEmpty(),
                                                                cityCode = city?.code.orEmpty(),
                                                                open = opt.quotaOpen,
                                                                maxProviders = opt.maxProviders,
                                                                occupied = opt.occupied,
                                                                remaining = opt.remaining,
                                                            ))
                                                            onDismiss()
                                                        } else {
                                                        // Marks this row as being looked up and clears any
                                                        // earlier error before the request starts.
                                                        pickingCode = opt.code
                                                        error = ""
                                                        // Launched in the composable's scope and not stored
                                                        // in loadJob, so a crumb tap does not cancel it.
                                                        scope.launch {
                                                            try {
                                                                val quota = GroupBuyProviderApi.getRegionQuota(opt.code)
                                                                // A blank name from the quota response falls back to
                                                                // the name already chosen. If quota itself is null,
                                                                // the chain yields an empty string, while the
                                                                // numeric fields below fall back to the row's
                                                                // values.
                                                                val provName = quota?.province?.ifBlank { province?.name }.orEmpty()
                                                                val cityName = quota?.city?.ifBlank { city?.name }.orEmpty()
                                                                val distName = quota?.district?.ifBlank { opt.name }.orEmpty()
                                                                onPicked(GbPickedRegion(
                                                                    code = opt.code,
                                                                    province = provName,
                                                                    city = cityName,
                                                                    district = distName,
                                                                    provinceCode = province?.code.orEmpty(),
                                                                    cityCode = city?.code.orEmpty(),
                                                                    open = quota?.open ?: opt.quotaOpen,
                                                                    maxProviders = quota?.maxProviders ?: opt.maxProviders,
                                                                    occupied = quota?.occupied ?: opt.occupied,
                                                                    remaining = quota?.remaining ?: opt.remaining,
                                                                ))
                                                                onDismiss()
                                                            } catch (e: CancellationException) {
                                                                throw e
                                                            } catch (e: Exception) {
                                                                // Setting error makes the when above show the
                                                                // message in place of the list until a crumb or row
                                                                // triggers another load().
                                                                error = gbMerchantErrorText(e)
                                                            } finally {
                                                                // Runs on success, failure and cancellation, so row
                                                                // clicks are always enabled again afterwards.
                                                                pickingCode = ""
                                                            }
                                                        }
                                                        }
                                                    }
                                                }
                                            }
                                        } else Modifier
                                    )
                                    .padding(horizontal = 12.dp, vertical = 13.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = opt.name,
                                    color = if (disabled) GroupBuyColors.hintText else GroupBuyColors.titleText,
                                    fontSize = 14.sp,
                                    fontWeight = if (disabled) FontWeight.Normal else FontWeight.Medium,
                                    modifier = Modifier.weight(1f),
                                )
                                if (level == 3) {
                                    // Checked in order: a closed district reads as not open
                                    // whatever its remaining count; an open one with remaining 0
                                    // or less reads as full; remaining 3 reads as "剩余 3 个名额".
                                    val statusText = when {
                                        !opt.quotaOpen -> "未开放"
                                        opt.remaining <= 0 -> "名额已满"
                                        else -> "剩余 ${opt.remaining} 个名额"
                                    }
                                    val statusColor = when {
                                        !opt.quotaOpen || opt.remaining <= 0 -> GroupBuyColors.accent
                                        else -> Color6DGreen
                                    }
                                    Text(
                                        text = statusText,
                                        color = statusColor,
                                        fontSize = 12.sp,
                                    )
                                }
                                // Only the row whose code matches pickingCode shows the
                                // in-progress label.
                                if (pickingCode == opt.code) {
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        text = "查询中…",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 11.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Fixed notice shown on every level under the scrollable list.
            Text(
                text = "服务范围只能选到区县；注册后不可自行修改，需联系平台调整。",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Breadcrumb chip for one level; the active chip is highlighted and gets no click handler, so
 * tapping the current level does not reload it.
 */
@Composable
private fun GbCrumb(text: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        color = if (active) GroupBuyColors.accent else GroupBuyColors.subText,
        fontSize = 12.sp,
        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .background(
                if (active) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(8.dp)
            )
            .then(if (active) Modifier else Modifier.groupBuyClickable(onClick))
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}
