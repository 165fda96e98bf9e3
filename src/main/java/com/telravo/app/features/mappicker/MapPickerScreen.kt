/*
 * Shows a full-screen map location picker as a Voyager screen and hands the chosen place back to
 * the caller. The map is an embedded HTML page, either a Tencent locpicker iframe or an AMap JS
 * map, built for the selected provider and optionally centered on the device location. Both pages
 * send the pick through PaopaoBridge.callNative('onLocationPicked', ...), which reaches the
 * handler registered in Content and fills pickedLocation. The top-bar confirm then passes that
 * value to onLocationPicked and pops. Switching provider clears the pick and rebuilds both the
 * handler and the page. fetchStaticMap is a separate helper that fetches a static map image for
 * either provider.
 */
package com.telravo.app.features.mappicker

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.MapProvider
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.features.chat.location.DeviceLocation
import com.telravo.app.features.chat.location.deviceLocationDistanceMeters
import com.telravo.app.features.chat.location.getFreshDeviceLocation
import com.telravo.app.features.chat.location.loadLastDeviceLocation
import com.telravo.app.features.chat.location.saveLastDeviceLocation
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.AmapMapApi
import com.telravo.app.api.MapGeocoder
import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.NativeWebView
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.readBytes
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 地图选点页
 *
 * 使用内嵌地图网页进行选点，选中的位置在点击发送时回传给调用方。
 *
 * @param onLocationPicked 选点完成后的回调，允许调用方自行处理发送逻辑
 * @param initialProvider 初始地图源
 */
class MapPickerScreen(
    private val onLocationPicked: ((MapPickerLocationData) -> Unit)? = null,
    private val initialProvider: MapProvider = MapProvider.TENCENT,
) : Screen {

    /**
     * Keeps three pieces of remembered state: the current pick (null until the page reports one,
     * and it enables confirm), the active provider, and the location used to center the map.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator is in the composition, so this screen
        // must be shown through a Navigator.
        val navigator = LocalNavigator.currentOrThrow

        // ── 回调数据 ──
        val pickedLocation = remember { mutableStateOf<MapPickerLocationData?>(null) }
        // Remembered with no key, so a later change to initialProvider does not reset a provider
        // the user has already chosen.
        val selectedProvider = remember { mutableStateOf(initialProvider) }
        // Starts from the cached last location, which may be null, so the map can be centered at
        // once. Replacing this value later produces new HTML, because MapPickerWebView keys its
        // HTML on it.
        val initialDeviceLocation = remember { mutableStateOf(loadLastDeviceLocation()) }

        // 请求定位权限并获取最新定位，偏移超过 80 米时更新初始位置
        LaunchedEffect(Unit) {
            // Any failure while asking for permission or a fix is only logged in debug builds; the
            // picker keeps working with the cached location or with none.
            try {
                // Permission is checked first, so the prompt only appears when location is not yet
                // granted.
                if (!PermissionManager.isGranted(PermissionType.LOCATION)) {
                    PermissionManager.request(PermissionType.LOCATION)
                }
                // Waits at most 4 s for a fix. A null result leaves both the cached value and the
                // current center untouched.
                val latest = getFreshDeviceLocation(timeoutMillis = 4_000L) ?: return@LaunchedEffect
                // The fix is saved before the distance check, so the next time the picker opens it
                // starts from this fix even when the current map is not re-centered.
                saveLastDeviceLocation(latest)
                val current = initialDeviceLocation.value
                // Re-centers only when nothing was cached or the device moved more than 80 m. For
                // example, a fresh fix 50 m from the cached one keeps the current page. A fix 120
                // m away replaces it, which rebuilds the map HTML.
                if (current == null || deviceLocationDistanceMeters(current, latest) > 80.0) {
                    initialDeviceLocation.value = latest
                }
            } catch (t: Throwable) {
                if (AppConfig.App.debug) {
                    println("🟡 [MapPicker] 获取初始定位失败：${t.message}")
                }
            }
        }

        // ── 构建回调注册表 ──
        val callbacks = remember(selectedProvider.value) {
            // Keyed on the provider, so a switch creates a handler built with the new provider.
            // The list is passed to the web view as its bridge handlers.
            listOf(
                OnLocationPickedHandler(selectedProvider.value) { data ->
                    if (AppConfig.App.debug) {
                        // Debug-only trace of every field received, including whether a map image
                        // came with the pick.
                        println(
                            "🟢 [MapPicker] 收到位置: provider=${data.provider.shortName}, " +
                                "name=${data.name}, addr=${data.addr}, " +
                                "lat=${data.lat}, lng=${data.lng}, adcode=${data.adcode}, " +
                                "hasMapImg=${data.mapImg != null}"
                        )
                    }
                    // Each new pick overwrites the previous one, and a non-null value turns the
                    // confirm button on.
                    pickedLocation.value = data
                },
            )
        }

        // Stacks the top bar, the provider switch and the web view. The web view takes all
        // remaining height through weight(1f).
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Recomputed on every recomposition from the current pick.
            val canSend = pickedLocation.value != null

            // Remembered per navigator so the same lambda instance is reused across
            // recompositions.
            val onBack = remember(navigator) {
                {
                    navigator.pop()
                    // The trailing Unit gives the lambda the type () -> Unit whatever pop returns,
                    // which MapPickerTopBar requires.
                    Unit
                    }
            }

            // Reads pickedLocation when clicked rather than when composed, so the remembered
            // lambda still sends the latest pick.
            val onSend = remember(this@MapPickerScreen, navigator) {
                {
                    val data = pickedLocation.value
                    // With no pick, or no caller callback, the screen only pops. In practice the
                    // top bar already blocks the click while nothing is picked.
                    if (data != null) {
                        onLocationPicked?.invoke(data)
                    }
                    // The callback runs before pop, so it is invoked while this screen is still on
                    // the navigator stack.
                    navigator.pop()
                    Unit
                    }
            }

            // ── 顶部栏 ──
            MapPickerTopBar(
                title = "选择地图",
                hasSelection = canSend,
                onBack = onBack,
                onConfirm = onSend,
            )

            // ── 地图源切换栏 ──
            val currentProvider = selectedProvider.value
            // Remembered without a key. It captures the state holders rather than their values, so
            // it always compares against the live provider.
            val onMapProviderChange = remember {
                { provider: MapProvider ->
                    if (provider != selectedProvider.value) {
                        // Tapping the chip that is already active is ignored, so the current pick
                        // survives. A real switch clears the pick because it belonged to the other
                        // map.
                        selectedProvider.value = provider
                        pickedLocation.value = null // 切换地图源时清空已选位置
                    }
                }
            }
            // Chips for providers without picker configuration are disabled inside
            // MapProviderSwitch, so onSelect only ever receives a configured provider.
            MapProviderSwitch(
                selected = currentProvider,
                onSelect = onMapProviderChange,
            )

            // ── 内嵌 H5 地图选点 ──
            MapPickerWebView(
                modifier = Modifier.weight(1f),
                provider = selectedProvider.value,
                bridgeHandlers = callbacks,
                initialLocation = initialDeviceLocation.value,
            )
        }
    }
}

/**
 * Prefix for this file's debug log lines.
 */
private const val TAG = "MapPicker"

/**
 * Shared palette. The confirm-active background also fills the selected provider chip, and the
 * idle confirm text color is reused for the switch label and unconfigured chips.
 */
private val TopBarBorderColor = Color(0xFFEEEEEE)
private val TopBarTitleColor = Color(0xFF1A1A1A)
private val TopBarIconTint = Color(0xFF333333)
private val TopBarConfirmActiveBg = Color(0xFF6366F1)
private val TopBarConfirmIdleBg = Color(0xFFF3F4F6)
private val TopBarConfirmActiveText = Color.White
private val TopBarConfirmIdleText = Color(0xFFB0B0B0)

// 页面级协程：生命周期贴合 APP，不随选点 UI 消失而取消。
internal val mapPickerScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

/**
 * Top bar with a centered title and two buttons overlaid on its left and right edges. The title is
 * centered on the whole bar, so it stays centered however wide the buttons are.
 */
@Composable
internal fun MapPickerTopBar(
    title: String,
    hasSelection: Boolean,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    // statusBarsPadding comes before height, so the 52 dp bar sits below the status bar.
    // Background and border are drawn only in the 52 dp area, and the 16 dp horizontal padding
    // insets the children.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp)
            .background(Color.White.copy(alpha = 0.96f))
            .drawBehind {
                // Draws a 0.5 dp hairline along the bottom edge of the bar, converted to pixels
                // for the current density.
                drawLine(
                    color = TopBarBorderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx(),
                )
            }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 标题居中，单行 + Ellipsis 截断。
        // 两侧按钮用 align 叠放在 Box 两端，标题用 Center 对齐即视觉居中。
        Text(
            text = title,
            color = TopBarTitleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // 返回按钮：36dp 圆角方块（R=10dp）浅灰底 + 20dp 箭头。
        val backShape = RoundedCornerShape(10.dp)
        // Clip comes before background and clickable, so both the fill and the touch ripple follow
        // the rounded square.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(36.dp)
                .clip(backShape)
                .background(Color(0xFFF5F5F7))
                .clickable { onBack() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Iconsax.Outline.ArrowLeft,
                contentDescription = "返回",
                modifier = Modifier.size(20.dp),
                tint = TopBarIconTint,
            )
        }
        // 确定按钮：pill 小标签，有选点时高亮可点，无选点时置灰禁用（只换颜色）。
        val confirmShape = RoundedCornerShape(18.dp)
        // clickable(enabled = hasSelection) ignores taps while nothing is picked. Padding is
        // applied after clickable, so the whole pill, padding included, is the touch target.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clip(confirmShape)
                .background(if (hasSelection) TopBarConfirmActiveBg else TopBarConfirmIdleBg)
                .clickable(enabled = hasSelection, onClick = onConfirm)
                .padding(horizontal = 18.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The text color follows the same hasSelection flag as the background, so the enabled
            // look and clickability always change together.
            Text(
                text = "确定",
                color = if (hasSelection) TopBarConfirmActiveText else TopBarConfirmIdleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

}

/**
 * 底图切换：腾讯 ↔ 高德。
 * 未配选点 key 的底图置灰不可选。
 */
@Composable
internal fun MapProviderSwitch(
    selected: MapProvider,
    onSelect: (MapProvider) -> Unit,
) {
    // Row holding a label followed by one chip per provider, on a white strip under the top bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label text reuses the idle confirm gray.
        Text(text = "地图来源", color = TopBarConfirmIdleText, fontSize = 12.sp)
        Spacer(Modifier.width(10.dp))
        // Chip order is fixed as Tencent, then AMap, regardless of which provider is selected.
        listOf(MapProvider.TENCENT, MapProvider.AMAP).forEach { provider ->
            val configured = MapGeocoder.isPickerConfigured(provider)
            val active = provider == selected
            Text(
                text = provider.shortName + if (configured) "" else "·未配置",
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (active) TopBarConfirmActiveBg else Color(0xFFF5F5F7))
                    .clickable(enabled = configured) { onSelect(provider) }
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = when {
                    active -> Color.White
                    configured -> TopBarIconTint
                    else -> TopBarConfirmIdleText
                },
                fontSize = 12.sp,
            )
            // Spacing follows every chip, including the last one.
            Spacer(Modifier.width(8.dp))
        }
    }
}

/** 按选定底图拼接选点页 HTML */
private fun buildMapPickerHtml(provider: MapProvider, initLocation: DeviceLocation?): String =
    when (provider) {
        // The `when` has no else branch, so adding a MapProvider entry will not compile until a
        // builder is chosen for it here.
        MapProvider.TENCENT -> buildTencentPickerHtml(initLocation)
        MapProvider.AMAP -> buildAmapPickerHtml(initLocation)
    }

/**
 * Builds a page whose full-screen iframe loads Tencent's locpicker. A window message listener
 * forwards any message whose module is 'locationPicker', unchanged, to the native bridge.
 */
private fun buildTencentPickerHtml(initLocation: DeviceLocation?): String {
    // Builds either an empty string or a query suffix appended after referer. Latitude comes
    // first, e.g. lat 31.2304, lng 121.4737 gives "&coordtype=1&coord=31.230400,121.473700".
    val initParam = buildString {
        // 与高德分支同一道门（buildAmapPickerHtml HAS_INITIAL）：缺/零/越界坐标统一不传。
        val valid = initLocation != null &&
            initLocation.latitude in -90.0..90.0 &&
            initLocation.longitude in -180.0..180.0 &&
            !(initLocation.latitude == 0.0 && initLocation.longitude == 0.0)
        // Null, out-of-range or exactly (0, 0) coordinates are rejected, so the iframe opens
        // without a coord parameter.
        if (valid) {
            append("&coordtype=1&coord=")
            append(coordText(initLocation.latitude))
            append(",")
            append(coordText(initLocation.longitude))
        }
    }
    // An empty initParam means no coordinate was injected.
    if (AppConfig.App.debug) {
        val status = if (initParam.isEmpty()) "未拿到新鲜定位，选点组件按 IP 定位"
        else "注入初始定位: ${initLocation?.latitude},${initLocation?.longitude}"
        println("🟢 [$TAG] $status")
    }
    // The trimmed key and initParam are interpolated into the single-quoted JS URL string at build
    // time. A key change therefore only shows up in newly built HTML.
    return """<!DOCTYPE html>
<html lang="en">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <meta http-equiv="Permissions-Policy" content="geolocation=*">
    <title>腾讯地图位置选</title>
    <!-- 这里**不要**再引 html2canvas：页面根本没用到它，而 jsdelivr 在国内经常
         慢/超时，head 里的同步 script 会把整个选点页的启动卡住。 -->
</head>
<body>
<iframe id="mapPage" allow="geolocation" style="position: fixed; top: 0; left: 0; width: 100vw; height: 100vh; border: none;" frameborder=0 src="">
</iframe>

<script>
    const TENCENT_KEY = "${AppConfig.MapConfig.tencentJsKey.trim()}";

    const iframe = document.getElementById('mapPage');
    iframe.src = 'https://apis.map.qq.com/tools/locpicker?search=1&type=1&key=' + TENCENT_KEY + '&referer=myapp$initParam';

    window.addEventListener('message', function(event) {
        var loc = event.data;
        if (loc && loc.module == 'locationPicker') {
            console.log('location picked', loc);
            try {
                if (window.PaopaoBridge && typeof window.PaopaoBridge.callNative === 'function') {
                    window.PaopaoBridge.callNative('onLocationPicked', loc);
                } else {
                    console.warn('PaopaoBridge not available');
                }
            } catch (e) {
                console.error('PaopaoBridge call error:', e);
            }
        }
    }, false);
</script>
</body>
</html>"""
}

/**
 * Builds an AMap JS 2.0 page. A map click or marker drag calls report, which reverse-geocodes and
 * sends a pushLocation object shaped like Tencent's message ('locationPicker', latlng, poiaddress,
 * region fields). The initial location only centers the map and places the marker without
 * reporting, so nothing counts as picked until the user clicks, drags or presses the locate
 * button. That button re-centers on the converted device position and reports it.
 */
private fun buildAmapPickerHtml(initLocation: DeviceLocation?): String {
    // Both values are trimmed so stray whitespace in config does not reach the script URL or the
    // security config.
    val amapKey = AppConfig.MapConfig.amapJsKey.trim()
    val amapSecurity = AppConfig.MapConfig.amapJsSecurityCode.trim()
    // Uses the same gate as the Tencent builder: null, out-of-range and exactly (0, 0) coordinates
    // count as no initial location.
    val hasInit = initLocation != null &&
        initLocation.latitude in -90.0..90.0 &&
        initLocation.longitude in -180.0..180.0 &&
        !(initLocation.latitude == 0.0 && initLocation.longitude == 0.0)
    // Longitude comes first because the JS builds [lng, lat] arrays. The placeholder zeros are
    // only emitted when HAS_INITIAL is false, and the page never reads CURRENT_WGS in that case.
    // The !! relies on hasInit already implying a non-null initLocation.
    val initLng = if (hasInit) coordText(initLocation!!.longitude) else "0.000000"
    val initLat = if (hasInit) coordText(initLocation!!.latitude) else "0.000000"
    // Emitted only when a security code is set. It is placed ahead of the loader script tag in the
    // head, so window._AMapSecurityConfig is defined before that script runs.
    val securityScript = if (amapSecurity.isEmpty()) "" else
        "<script>window._AMapSecurityConfig = { securityJsCode: '$amapSecurity' };</script>"
    // The debug log shows the same formatted lat,lng strings that are injected into the page.
    if (AppConfig.App.debug) {
        val status = if (hasInit) "高德选点注入初始定位: $initLat,$initLng"
        else "高德选点未拿到定位，地图按默认中心显示"
        println("🟢 [$TAG] $status")
    }
    // $hasInit becomes the JS literal true or false. $initLng and $initLat are plain decimal text,
    // so they form valid JS numbers.
    return """<!DOCTYPE html>
<html lang="zh-CN">
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
    <title>高德地图选点</title>
    <style>
        html, body, #container { width: 100%; height: 100%; margin: 0; padding: 0; overflow: hidden; }
        /* 高德没有内置「回到我的位置」控件（腾讯 locpicker 有），这里自己加一个。 */
        #locateBtn {
            position: fixed; right: 16px; bottom: 72px; width: 46px; height: 46px;
            border: none; border-radius: 50%; background: #fff; z-index: 10;
            box-shadow: 0 2px 10px rgba(0, 0, 0, .18);
            display: flex; align-items: center; justify-content: center;
            -webkit-tap-highlight-color: transparent;
        }
        #locateBtn:active { background: #eef4ff; }
        #locateTip {
            position: fixed; left: 50%; top: 16px; transform: translateX(-50%);
            padding: 6px 14px; border-radius: 16px; background: rgba(0, 0, 0, .68);
            color: #fff; font-size: 12px; line-height: 1.4; white-space: nowrap;
            opacity: 0; transition: opacity .2s; pointer-events: none; z-index: 11;
        }
        #locateTip.show { opacity: 1; }
    </style>
    $securityScript
    <script src="https://webapi.amap.com/maps?v=2.0&key=$amapKey&plugin=AMap.Geocoder"></script>
</head>
<body>
<div id="container"></div>
<button id="locateBtn" type="button" aria-label="回到当前位置">
    <svg viewBox="0 0 24 24" width="22" height="22" fill="none"
         stroke="#1677ff" stroke-width="2" stroke-linecap="round">
        <circle cx="12" cy="12" r="4"></circle>
        <path d="M12 2v3M12 19v3M2 12h3M19 12h3"></path>
    </svg>
</button>
<div id="locateTip"></div>
<script>
    var map = new AMap.Map('container', { zoom: 16, viewMode: '2D', resizeEnable: true });
    var geocoder = null;
    var marker = null;

    function asText(v) {
        if (v === null || v === undefined) return '';
        if (typeof v === 'string') return v;
        if (Object.prototype.toString.call(v) === '[object Array]') return v.join('');
        return String(v);
    }

    function pushLocation(lnglat, rc) {
        var comp = (rc && rc.addressComponent) ? rc.addressComponent : {};
        var province = asText(comp.province);
        var loc = {
            module: 'locationPicker',
            latlng: { lat: lnglat.getLat(), lng: lnglat.getLng() },
            poiname: '',
            // AMap JS API 的字段是**小驼峰** formattedAddress（REST 才是
            // formatted_address）；读错会静默回传空地址。
            poiaddress: rc ? (asText(rc.formattedAddress) || asText(rc.formatted_address)) : '',
            province: province,
            city: asText(comp.city) || province,
            district: asText(comp.district),
            adcode: asText(comp.adcode)
        };
        try {
            if (window.PaopaoBridge && typeof window.PaopaoBridge.callNative === 'function') {
                window.PaopaoBridge.callNative('onLocationPicked', loc);
            } else {
                console.warn('PaopaoBridge not available');
            }
        } catch (e) {
            console.error('PaopaoBridge call error:', e);
        }
    }

    function report(lnglat) {
        if (!geocoder) {
            try { geocoder = new AMap.Geocoder({ radius: 1000 }); } catch (e) { geocoder = null; }
        }
        if (!geocoder) { pushLocation(lnglat, null); return; }
        geocoder.getAddress(lnglat, function(status, result) {
            var rc = (status === 'complete' && result && result.regeocode) ? result.regeocode : null;
            pushLocation(lnglat, rc);
        });
    }

    function placeMarker(lnglat) {
        if (!marker) {
            marker = new AMap.Marker({ position: lnglat, draggable: true });
            marker.on('dragend', function(e) { report(e.lnglat); });
            marker.setMap(map);
        } else {
            marker.setPosition(lnglat);
        }
    }

    map.on('click', function(e) {
        placeMarker(e.lnglat);
        report(e.lnglat);
    });

    var HAS_INITIAL = $hasInit;
    // 设备定位是 WGS84，与高德底图（GCJ-02）差几百米；进入时转一次并缓存，
    // 「定位」按钮再点时直接用转换后的坐标，避免重复请求和二次偏移。
    var CURRENT_WGS = HAS_INITIAL ? [$initLng, $initLat] : null;
    var currentGcj = null;

    function showLocateTip(text) {
        var tip = document.getElementById('locateTip');
        tip.textContent = text;
        tip.className = 'show';
        clearTimeout(window.__locateTipTimer);
        window.__locateTipTimer = setTimeout(function() { tip.className = ''; }, 1800);
    }

    function centerOn(lnglat) {
        map.setZoomAndCenter(16, lnglat);
        placeMarker(lnglat);
        report(lnglat);
    }

    document.getElementById('locateBtn').addEventListener('click', function() {
        if (currentGcj) {
            centerOn(currentGcj);
            return;
        }
        if (!CURRENT_WGS) {
            showLocateTip('未获取到当前位置，请在地图上点选');
            return;
        }
        // 先按原始坐标回中，避免网络转换期间按钮没反应。
        centerOn(new AMap.LngLat(CURRENT_WGS[0], CURRENT_WGS[1]));
        if (typeof AMap.convertFrom !== 'function') {
            currentGcj = new AMap.LngLat(CURRENT_WGS[0], CURRENT_WGS[1]);
            return;
        }
        showLocateTip('定位中…');
        AMap.convertFrom(CURRENT_WGS, 'gps', function(status, result) {
            if (status === 'complete' && result && result.locations && result.locations.length) {
                currentGcj = result.locations[0];
            } else {
                currentGcj = new AMap.LngLat(CURRENT_WGS[0], CURRENT_WGS[1]);
            }
            centerOn(currentGcj);
            showLocateTip('已回到当前位置');
        });
    });

    if (HAS_INITIAL) {
        map.setCenter(CURRENT_WGS);
        placeMarker(new AMap.LngLat(CURRENT_WGS[0], CURRENT_WGS[1]));
        if (typeof AMap.convertFrom === 'function') {
            AMap.convertFrom(CURRENT_WGS, 'gps', function(status, result) {
                if (status === 'complete' && result && result.locations && result.locations.length) {
                    currentGcj = result.locations[0];
                    map.setCenter([currentGcj.getLng(), currentGcj.getLat()]);
                    placeMarker(currentGcj);
                }
            });
        }
    }
</script>
</body>
</html>"""
}

/** 度数保留 6 位小数（≈0.1m） */
private fun coordText(value: Double): String {
    // The sign is taken separately and the magnitude is rounded to millionths. This gives fixed
    // six-decimal text with no locale or exponent formatting.
    val sign = if (value < 0) "-" else ""
    // For example, 121.4737 gives micro = 121473700.
    val micro = kotlin.math.round(kotlin.math.abs(value) * 1_000_000).toLong()
    // Integer part plus the remainder padded to six digits, e.g. 121473700 gives "121.473700" and
    // -33.8688 gives "-33.868800".
    return sign + "${micro / 1_000_000}." + (micro % 1_000_000).toString().padStart(6, '0')
}

/**
 * Hosts the generated map page in NativeWebView without chrome. Page content is passed as html
 * with an empty url, and bridge calls from the page go to bridgeHandlers.
 */
@Composable
internal fun MapPickerWebView(
    modifier: Modifier = Modifier,
    provider: MapProvider,
    bridgeHandlers: List<NativeBridgeHandler>,
    initialLocation: DeviceLocation?,
) {
    // A change to either the provider or the initial location produces a new HTML string. A change
    // to anything else reuses the remembered one.
    val html = remember(provider, initialLocation) {
        buildMapPickerHtml(provider, initialLocation)
    }
    Box(modifier = modifier) {
        NativeWebView(
            url = "",
            onBack = null,
            title = "",
            showChrome = false,
            bridgeHandlers = bridgeHandlers,
            html = html,
        )
    }
}

/**
 * Created on first use and then shared by all Tencent static-map requests.
 */
private val staticMapClient: HttpClient by lazy { HttpClient(createPlatformEngine()) }

/** 拉取静态地图图片：高德走 AmapMapApi，腾讯走 WebService staticmap；失败返回 null */
internal suspend fun fetchStaticMap(provider: MapProvider, lat: Double, lng: Double, zoom: Int = 16): ByteArray? {
    // AMap requests are delegated entirely to AmapMapApi. The Tencent path returns null without
    // any request when the web-service key is blank.
    if (provider == MapProvider.AMAP) return AmapMapApi.staticMap(lat, lng, zoom)
    val key = AppConfig.MapConfig.tencentMapKey.trim()
    if (key.isEmpty()) return null
    // The same "lat,lng" string is both the map center and the position of a large red marker in a
    // 600×360 image.
    val center = "$lat,$lng"
    val url = "https://apis.map.qq.com/ws/staticmap/v2/?center=${center}" +
        "&zoom=$zoom&size=600*360&markers=size:large|color:0xFF0000|$center&key=$key"
    return try {
        // The key is masked in the logged URL.
        if (AppConfig.App.debug) println("🟢 [$TAG] 拉取静态地图: url=${url.replace(key, "***")}")
        val resp = staticMapClient.get(url)
        val contentType = resp.headers["Content-Type"] ?: ""
        if (AppConfig.App.debug) println("🟢 [$TAG] 静态地图响应: status=${resp.status.value}, contentType=$contentType")
        // The body is read before the status check, so an error body can be logged.
        val bytes = resp.readBytes()
        // Any status other than 200 gives null.
        if (resp.status.value != 200) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 静态地图拉取失败 HTTP ${resp.status.value}: ${bytes.decodeToString().take(300)}")
            return null
        }
        // 防御：过小或非 image 类型的响应体不当图片返回
        if (bytes.size < 1024 || !contentType.contains("image", ignoreCase = true)) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 静态地图响应异常: size=${bytes.size}, contentType=$contentType, body=${bytes.decodeToString().take(500)}")
            return null
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 静态地图拉取成功, size=${bytes.size} bytes")
        bytes
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine cancels normally instead of seeing
        // null.
        throw e
    } catch (e: Exception) {
        // Every other exception, such as a network failure, is logged in debug builds and turned
        // into null.
        if (AppConfig.App.debug) println("🟡 [$TAG] 静态地图拉取异常: ${e.message}")
        null
    }
}
