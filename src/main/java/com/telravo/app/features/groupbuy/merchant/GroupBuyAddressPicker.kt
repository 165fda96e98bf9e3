/*
 * Collects a merchant store's address in three ways: reading the device location, picking a point
 * on a map screen, or editing the fields by hand. The caller owns the address value and gets every
 * change through onValueChange, while provider, manual mode, the locating flag and the message
 * text live in remembered state that all helpers share. Device location runs through
 * locateAndFill, which asks for permission and a fix, then reverse-geocodes the point. A map pick
 * goes through applyMapPickerResult, which also reverse-geocodes. Both paths end in
 * applyAutoResult, which merges the result into the latest snapshot, closes manual mode and sets
 * the status message.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.MapGeocoder
import com.telravo.app.api.cityCodeFromAdcode
import com.telravo.app.api.MapProvider
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.chat.location.DeviceLocation
import com.telravo.app.features.groupbuy.GroupBuyLocationStore
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.mappicker.MapPickerLocationData
import com.telravo.app.features.mappicker.MapPickerScreen

import kotlinx.coroutines.launch

/**
 * Used only as a prefix in debug-only println output.
 */
private const val TAG = "GroupBuyAddress"

/**
 * 商家门店地址收集区块。
 *
 * 支持三种收集方式：
 * 1. 「使用当前位置」：申请定位权限 → 获取经纬度 → 反解为中文地址。
 * 2. 「地图选点」：打开 [MapPickerScreen] 在地图上选点，填充省市区。
 * 3. 「手动填写」：用户直接编辑 [value] 中各字段。
 *
 * @param value 当前已收集的地址快照，受控（为空字符串时显示 placeholder）。
 * @param onValueChange 任一字段变化时回调。
 * @param initialProvider 初始的地图 provider。
 * @param autoLocateOnFirstShow 是否在首次进入时尝试自动定位并填充。已有内容时跳过。
 */
@Composable
fun GroupBuyAddressSection(
    value: GroupBuyPickedAddress,
    onValueChange: (GroupBuyPickedAddress) -> Unit,
    modifier: Modifier = Modifier,
    initialProvider: MapProvider = MapProvider.TENCENT,
    autoLocateOnFirstShow: Boolean = true,
) {
    // Coroutines started here are tied to this composition, so leaving the screen cancels a
    // running locate or map-result job.
    val scope = rememberCoroutineScope()
    // Suspended work resumes after later recompositions, so it reads the newest value and callback
    // through these holders, not the ones captured at launch.
    val latestValue by rememberUpdatedState(value)
    val latestOnValueChange by rememberUpdatedState(onValueChange)
    // Remembered without keys, so a later change to initialProvider does not reach this state. The
    // value is read by geocoding and passed to the map picker.
    val provider = remember { mutableStateOf(initialProvider) }
    val isManualMode = remember { mutableStateOf(false) }
    val isLocating = remember { mutableStateOf(false) }
    val messageText = remember { mutableStateOf("") }

    // 始终基于最新的地址快照做修改并回调最新的 onValueChange
    fun update(transform: (GroupBuyPickedAddress) -> GroupBuyPickedAddress) {
        // The transform receives the value from the most recent composition. That lets a helper's
        // update keep fields the user edited while it was suspended.
        latestOnValueChange(transform(latestValue))
    }

    // The Unit key runs this once each time the section enters composition. A later change to
    // value does not restart it.
    LaunchedEffect(Unit) {
        if (!autoLocateOnFirstShow) return@LaunchedEffect
        // Auto-locate runs only when province, city and address are all blank and both coordinates
        // are exactly 0.0. A value holding only a district or codes still triggers it.
        if (latestValue.province.isNotBlank() || latestValue.city.isNotBlank() ||
            latestValue.address.isNotBlank() || latestValue.lat != 0.0 || latestValue.lng != 0.0
        ) return@LaunchedEffect
        // While this flag is true, both the location and map-pick buttons are disabled, which
        // prevents overlapping runs from these buttons.
        isLocating.value = true
        try {
            locateAndFill(
                message = messageText,
                provider = provider,
                update = ::update,
                isManualMode = isManualMode,
            )
        } finally {
            // The finally block clears the flag even when the job is cancelled or locateAndFill
            // throws, so the buttons cannot stay disabled.
            isLocating.value = false
        }
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GbAddressAction(
                text = if (isLocating.value) "定位中…" else "使用当前位置",
                enabled = !isLocating.value,
                onClick = {
                    scope.launch {
                        isLocating.value = true
                        try {
                            locateAndFill(
                                message = messageText,
                                provider = provider,
                                update = ::update,
                                isManualMode = isManualMode,
                            )
                        } finally {
                            isLocating.value = false
                        }
                    }
                },
            )
            // The map screen's callback is only stored here. The result is applied later in a new
            // coroutine on this section's scope.
            GbAddressAction(
                text = "地图选点",
                enabled = !isLocating.value,
                onClick = {
                    AppNavigator.push(
                        MapPickerScreen(
                            { location ->
                                scope.launch {
                                    applyMapPickerResult(
                                        location = location,
                                        provider = provider,
                                        update = ::update,
                                        isManualMode = isManualMode,
                                        message = messageText,
                                    )
                                }
                            },
                            provider.value,
                        ),
                    )
                },
            )
            // The manual toggle has no enabled guard. Any automatic fill switches manual mode off
            // again afterwards.
            GbAddressAction(
                text = if (isManualMode.value) "收起手填" else "手动填写",
                onClick = { isManualMode.value = !isManualMode.value },
            )
        }

        // 当前地址来源及其 Key 是否已配置
        Text(
            "地址来源：${provider.value.displayName}${if (MapGeocoder.isConfigured(provider.value)) "" else "（未配置）"}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )

        // In manual mode every region field is editable. Otherwise only a read-only summary is
        // shown, while the detail address below is always editable.
        if (isManualMode.value) {
            GbAddressField(
                value = value.province,
                onValueChange = { v -> update { it.copy(province = v) } },
                hint = "省，如：广东省",
            )
            GbAddressField(
                value = value.city,
                onValueChange = { v -> update { it.copy(city = v) } },
                hint = "市，如：深圳市",
            )
            // Changing the district name clears districtCode, so a code from an earlier lookup is
            // not left paired with a different district.
            GbAddressField(
                value = value.district,
                onValueChange = { v -> update { it.copy(district = v, districtCode = "") } },
                hint = "区 / 县，如：南山区",
            )
            // Keeps digits only and caps the length at six, e.g. typing "44-0300x" stores
            // "440300".
            GbAddressField(
                value = value.cityCode,
                onValueChange = { v -> update { it.copy(cityCode = v.filter { c -> c.isDigit() }.take(6)) } },
                hint = "城市编码，如 440300",
                keyboardType = KeyboardType.Number,
            )
            GbAddressField(
                value = value.districtCode,
                onValueChange = { v -> update { it.copy(districtCode = v.filter { c -> c.isDigit() }.take(6)) } },
                hint = "区县编码，如 440305（选填，绑定服务商时用）",
                keyboardType = KeyboardType.Number,
            )
            Text(
                "城市编码为地级市行政区划码（区县 adcode 去掉后两位）；区县编码用于绑定服务商时的区域校验，留空时服务端按区县名称匹配。",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
            )
        } else {
            // Blank parts are dropped before joining, e.g. province "广东省", blank city and district
            // "南山区" show as "广东省 南山区".
            GbAddressSummary(
                label = "省市区",
                value = listOf(
                    value.province,
                    value.city,
                    value.district,
                ).filter { it.isNotBlank() }.joinToString(" "),
                emptyHint = "未获取，点「使用当前位置」或「地图选点」",
            )
            GbAddressSummary(label = "城市编码", value = value.cityCode, emptyHint = "未获取")
        }
        Text("详细地址（门牌号可修改）", color = GroupBuyColors.subText, fontSize = 13.sp)
        GbAddressField(
            value = value.address,
            onValueChange = { v -> update { it.copy(address = v) } },
            hint = "如：人民路 88 号 1 层",
        )

        // A coordinate of exactly 0.0 on either axis counts as missing.
        val hasCoord = value.lat != 0.0 && value.lng != 0.0
        Text(
            if (hasCoord) "坐标：${gbAddressNumberText(value.lat)}, ${gbAddressNumberText(value.lng)}"
            else "未获取到坐标，附近推荐会失效；可重新定位或地图选点",
            color = if (hasCoord) GroupBuyColors.hintText else GroupBuyColors.accent,
            fontSize = 11.sp,
        )
        // Shown whenever cityCode is blank, in both manual and summary mode.
        if (value.cityCode.isBlank()) {
            Text(
                "缺少城市编码：保存后门店不会出现在附近店 / 城市推荐里。",
                color = GroupBuyColors.accent,
                fontSize = 11.sp,
            )
        }
        if (messageText.value.isNotBlank()) {
            Text(messageText.value, color = GroupBuyColors.accent, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Shows the value in title colour, or emptyHint in hint colour when the value is blank. The label
 * has a fixed width so rows line up.
 */
@Composable
private fun GbAddressSummary(label: String, value: String, emptyHint: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(72.dp), color = GroupBuyColors.subText, fontSize = 13.sp)
        Text(
            if (value.isBlank()) emptyHint else value,
            modifier = Modifier.weight(1f),
            color = if (value.isBlank()) GroupBuyColors.hintText else GroupBuyColors.titleText,
            fontSize = 14.sp,
        )
    }
}

/**
 * When disabled, no click modifier is attached, so taps are ignored, and the text is drawn in the
 * hint colour.
 */
@Composable
private fun GbAddressAction(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val actionColor = if (enabled) GroupBuyColors.titleText else GroupBuyColors.hintText
    Text(
        text,
        modifier = Modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = actionColor,
        fontSize = 12.sp,
    )
}

/**
 * A single-line text field whose hint is drawn inside the same box as the input.
 */
@Composable
private fun GbAddressField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it) },
        modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
        cursorBrush = SolidColor(GroupBuyColors.accent),
        textStyle = TextStyle(color = GroupBuyColors.titleText, fontSize = 15.sp),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // The hint only shows when the value is empty. A value of spaces hides it.
                if (value.isEmpty()) Text(hint, color = GroupBuyColors.hintText, fontSize = 15.sp)
                inner()
            }
        },
    )
}

/** 申请 → 获取 → 反解 → 写回。定位失败时只把提示写入 message。 */
internal suspend fun locateAndFill(
    message: MutableState<String>,
    provider: MutableState<MapProvider>,
    update: ((GroupBuyPickedAddress) -> GroupBuyPickedAddress) -> Unit,
    isManualMode: MutableState<Boolean>,
) {
    // Clearing the message first has two effects. A stale message does not outlive a new attempt,
    // and the fallback below can tell whether requestDeviceLocation already wrote its own reason.
    message.value = ""
    val loc: DeviceLocation = requestDeviceLocation(message) ?: run {
        // A permission denial leaves its own message. A failed location fetch returns null
        // silently, so this generic text covers that case.
        if (message.value.isBlank()) message.value = "定位失败，可改用「地图选点」或「手动填写」"
        return
    }
    // The result may be null. The coordinates are still written below, with blank region fields,
    // which keeps the current ones.
    val rev = MapGeocoder.reverseGeocode(provider.value, loc.latitude, loc.longitude)
    // The detail address prefers the geocoded full address. Otherwise it joins street and street
    // number, and when both are empty it is blank and the current address is kept.
    applyAutoResult(
        update, isManualMode, message,
        loc.latitude, loc.longitude,
        province = rev?.province.orEmpty(),
        city = rev?.city.orEmpty(),
        district = rev?.district.orEmpty(),
        detail = firstNonBlank(rev?.address.orEmpty(), "${rev?.street.orEmpty()}${rev?.streetNumber.orEmpty()}"),
        adcode = rev?.adcode.orEmpty(),
        locationName = "",
    )
    // 给反解失败一个明确反馈：经纬度已经写入，但省市区没着落 → 引导手动补
    if (rev == null) {
        // Runs after applyAutoResult, so when geocoding returned null this provider-specific hint
        // replaces its incomplete-address message.
        message.value = if (provider.value == MapProvider.AMAP) {
            "已记录坐标，但地址解析失败（请检查高德「Web 服务」Key 是否已配置）；可改用「地图选点」或「手动填写」"
        } else {
            "已获取坐标，但地址解析失败（请检查腾讯 Key 是否开通 WebService API）；可改用「地图选点」或「手动填写」"
        }
    }
}

/** 地图选点回调：反解选中点后写回。 */
private suspend fun applyMapPickerResult(
    location: MapPickerLocationData,
    provider: MutableState<MapProvider>,
    update: ((GroupBuyPickedAddress) -> GroupBuyPickedAddress) -> Unit,
    isManualMode: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Unlike device location, the picker's own addr wins over the geocoded address. A null result
    // gets no provider-specific hint, only applyAutoResult's incomplete message.
    val rev = MapGeocoder.reverseGeocode(provider.value, location.lat, location.lng)
    applyAutoResult(
        update, isManualMode, message,
        location.lat, location.lng,
        province = rev?.province.orEmpty(),
        city = rev?.city.orEmpty(),
        district = rev?.district.orEmpty(),
        detail = firstNonBlank(location.addr, rev?.address.orEmpty()),
        adcode = rev?.adcode.orEmpty(),
        locationName = location.name,
    )
}

/**
 * Returns null on denial (with a message) or on a failed fetch (without one). Exceptions are
 * turned into null rather than propagated.
 */
private suspend fun requestDeviceLocation(message: MutableState<String>): DeviceLocation? {
    // 1) 申请定位权限（如果未授予）
    if (!PermissionManager.isGranted(PermissionType.LOCATION)) {
        // An exception from the permission request is treated the same as a denial.
        val granted = try {
            PermissionManager.request(
                PermissionType.LOCATION,
                "开启定位后可自动填写门店所在省市区和城市编码",
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 申请定位权限失败: ${e.message}")
            false
        }
        if (!granted) {
            message.value = "未获得定位权限，可改用「地图选点」或「手动填写」"
            return null
        }
    }
    // 2) 拉一次设备定位
    return try {
        // Any exception from the store becomes null, which makes the caller show the generic
        // failure text.
        GroupBuyLocationStore.ensureLoaded(8_000L)
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [$TAG] 获取定位失败: ${e.message}")
        null
    }
}

/** 自动填充：定位 / 地图选点都调用到这里，确保写入字段一致。 */
internal fun applyAutoResult(
    update: ((GroupBuyPickedAddress) -> GroupBuyPickedAddress) -> Unit,
    isManualMode: MutableState<Boolean>,
    message: MutableState<String>,
    latitude: Double,
    longitude: Double,
    province: String,
    city: String,
    district: String,
    detail: String,
    adcode: String,
    locationName: String,
) {
    // 市为空时退回用省名
    val finalCity = if (city.isNotBlank()) city else province
    // With an empty city, the province stands in. For example, province "北京市" with city "" uses
    // "北京市" both here and as the prefix to strip.
    val normalizedDetail = gbStripRegionPrefix(detail, province, finalCity, district)
    // Non-blank new values replace the current fields, and blank ones keep them. The latitude and
    // longitude are always overwritten, and the codes fall back to the current ones when the
    // derived code is blank.
    update { currentValue ->
        currentValue.copy(
            province = if (province.isNotBlank()) province else currentValue.province,
            city = if (finalCity.isNotBlank()) finalCity else currentValue.city,
            district = if (district.isNotBlank()) district else currentValue.district,
            address = if (normalizedDetail.isNotBlank()) normalizedDetail else currentValue.address,
            cityCode = cityCodeFromAdcode(adcode).ifBlank { currentValue.cityCode },
            districtCode = gbDistrictCodeFromAdcode(adcode).ifBlank { currentValue.districtCode },
            lat = latitude,
            lng = longitude,
            locationName,
        )
    }
    // 自动填充后切回只读模式
    isManualMode.value = false
    // The message is cleared only when province, resolved city and district are all non-blank. The
    // province fallback can make the city non-blank even when the source city was empty.
    message.value = if (province.isNotBlank() && finalCity.isNotBlank() && district.isNotBlank()) {
        ""
    } else {
        "已获取地址，但省市区不完整，请点「手动填写」补充"
    }
}

private fun gbStripRegionPrefix(
    detail: String,
    province: String,
    city: String,
    district: String,
): String {
    // Prefixes are removed in order, each only if it is at the current start. For example,
    // "广东省深圳市南山区科技园" with 广东省/深圳市/南山区 becomes "科技园". "深圳市广东省…" only loses 深圳市, because the
    // province check ran first.
    var value = detail.trim()
    listOf(province, city, district)
        .filter { it.isNotBlank() }
        .forEach { prefix ->
            if (value.startsWith(prefix)) {
                value = value.removePrefix(prefix).trim()
            }
        }
    return value
}

/** 行政区划 adcode → 商家区县编码。区县码末 2 位非 00（地级市码无区县级，返回 ""）。 */
fun gbDistrictCodeFromAdcode(adcode: String): String {
    // Input must be exactly six digits after trimming, so "4403", "44030a" or "" all give "". For
    // example, " 440305 " gives "440305".
    val code = adcode.trim()
    if (code.length != 6 || !code.all { it.isDigit() }) return ""
    return if (code.endsWith("00")) "" else code
}

internal fun firstNonBlank(vararg values: String): String {
    // Returns the first argument that is not blank, or "" when every argument is blank or none are
    // given. For example, ("", " ", "x") gives "x".
    return values.firstOrNull { it.isNotBlank() }.orEmpty()
}

fun gbAddressNumberText(value: Double): String {
    // Zero, NaN and infinite values render as empty text.
    if (value == 0.0 || value.isNaN() || value.isInfinite()) return ""
    // Whole numbers drop the trailing ".0", e.g. 114.0 becomes "114" while 22.54 stays "22.54".
    // Values beyond Long range fail the equality check and use the plain Double text.
    val long = value.toLong()
    return if (value == long.toDouble()) long.toString() else value.toString()
}
