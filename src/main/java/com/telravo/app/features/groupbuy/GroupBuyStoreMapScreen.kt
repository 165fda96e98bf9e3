package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.LocalNavigator

import com.telravo.app.api.MapProvider
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.location.DeviceLocation
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.platform.GroupBuyOpenMap
import com.telravo.app.features.webview.NativeWebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import com.telravo.app.core.util.AppLogger
import io.ktor.http.encodeURLParameter

/**
 * 门店位置地图页：用 WebView 加载地图 HTML，显示门店坐标及标签。
 */
class GroupBuyStoreMapScreen(
    private val name: String,
    private val address: String,
    private val latitude: Double,
    private val longitude: Double,
) : Screen {
    /**
     * Shows the store on a WebView map, with an optional starting point from the device location.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // 先取已缓存的起点（无则按需定位）；用 state 持有，定位完成后会重组地图
        var origin by remember { mutableStateOf(GroupBuyLocationStore.current()) }
        var locating by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // The effect is keyed on Unit, so it runs once when the screen enters composition;
            // with a cached origin it skips permission and the overlay entirely.
            if (origin != null) return@LaunchedEffect
            locating = true
            // 无缓存起点时申请定位权限并取位置；失败则起点为空
            origin = try {
                GroupBuyLocationStore.ensureLoadedWithPermission(
                    rationale = "开启定位后，可以在地图上规划到店路线",
                    3000L,
                )
            } catch (t: Throwable) {
                // Failures are logged only in debug builds and are otherwise silent.
                if (AppConfig.App.debug) {
                    println("🟡 [GroupBuyStoreMap] " + "取定位失败：${t.message}")
                }
                // Any failure leaves origin null; the map still shows the store, only without a
                // starting point.
                null
            } finally {
                // Cleared on success, failure or cancellation, so the overlay never stays up after
                // the lookup ends.
                locating = false
            }
        }

        // Starts as TENCENT each time the screen enters composition; the choice is kept only while
        // it stays composed.
        var provider by remember { mutableStateOf(MapProvider.TENCENT) }
        // Keyed on origin and provider, so a late location fix or a provider switch rebuilds the
        // HTML and the WebView reloads with the new page.
        val mapHtml = remember(provider, name, address, latitude, longitude, origin) {
            buildStoreMapHtml(provider, name, address, latitude, longitude, origin)
        }

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(
                title = "门店位置",
                onBack = { navigator.pop() },
            ) {
                // 跳转原生地图 App 导航到门店
                Text(
                    text = "地图App",
                    fontSize = 13.sp,
                    color = GroupBuyColors.accent,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .groupBuyClickable { GroupBuyOpenMap(latitude, longitude, name, address) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }

            StoreMapProviderSwitch(
                selected = provider,
                onSelect = { if (it != provider) provider = it },
            )

            // weight(1f) gives the map all height left below the top bar and provider switch, so
            // the overlay centres within the map area.
            Box(modifier = Modifier.weight(1f)) {
                NativeWebView(
                    url = "",
                    onBack = null,
                    title = "",
                    showChrome = false,
                    bridgeHandlers = emptyList(),
                    html = mapHtml,
                )

                // 定位进行中的提示（蒙在地图最上层，不遮住顶栏）
                if (locating) {
                    Box(
                        modifier = Modifier.align(Alignment.Center)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(16.dp))
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(2.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Text(
                                text = "正在定位…",
                                color = Color.White,
                                fontSize = 12.sp,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds self-contained HTML pages that show a store on a map, plus the chip row that picks which
 * map provider draws it. StoreMapProviderSwitch only reports taps through onSelect. The caller
 * keeps the selected MapProvider and passes it to buildStoreMapHtml, which hands TENCENT to
 * buildTencentStoreMapHtml and builds the AMap page itself otherwise. Both builders read their key
 * from AppConfig.MapConfig and return a fixed placeholder page when it is blank. Every value
 * spliced into generated script goes through coordText or toJsString, so coordinates never depend
 * on locale and text cannot end a string literal early.
 */

// 门店地图 HTML，按地图供应商分两条路径：
//
//   - 高德（AMAP）：webapi.amap.com JS SDK + AMap.Driving，定标用 AMap.Marker，
//     有设备定位就规划「我 → 门店」驾车路线。
//   - 腾讯（TENCENT）：嵌腾讯 poimarker 页面 iframe，仅显示门店位置，不做路线规划，
//     卡片文案相应写明「腾讯地图仅显示位置」。
//
// API key 缺失时两者都展示「地图暂不可用」占位页。
//
// 设备定位是 WGS84，高德底图是 GCJ-02，拿原值当起点会偏几百米；用 AMap.convertFrom 把 GPS 转成 GCJ-02。
private const val TAG = "GroupBuyStoreMap"

/**
 * Holds no state of its own. It draws one chip per MapProvider entry in declaration order and
 * highlights the chip equal to selected. Tapping any chip, including the selected one, calls
 * onSelect, and the highlight moves only when the caller passes a new selected.
 */
@Composable
internal fun StoreMapProviderSwitch(
    selected: MapProvider,
    onSelect: (MapProvider) -> Unit,
) {
    // The chips sit left to right in one Row with an 8 dp gap and are not wrapped onto further
    // lines.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MapProvider.entries.forEach { p ->
            val isSelected = p == selected
            // Modifier order matters here. background is drawn first, then groupBuyClickable wraps
            // it, and padding comes last. This puts the 14×6 dp inset inside both the tinted
            // rounded shape and the touch area.
            Text(
                text = p.displayName,
                modifier = Modifier
                    .background(
                        if (isSelected) GroupBuyColors.accentSoft else GroupBuyColors.searchBg,
                        RoundedCornerShape(14.dp),
                    )
                    .groupBuyClickable { onSelect(p) }
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (isSelected) GroupBuyColors.accent else GroupBuyColors.subText,
                fontSize = 13.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * 生成门店地图的完整 HTML。
 *
 * @param name      门店名
 * @param address   门店地址
 * @param latitude  门店纬度
 * @param longitude 门店经度
 * @param origin    设备当前定位，可为 null；高德用它（转成 GCJ-02）来规划「我 → 门店」路线，腾讯忽略它
 */
internal fun buildStoreMapHtml(
    provider: MapProvider,
    name: String,
    address: String,
    latitude: Double,
    longitude: Double,
    origin: DeviceLocation?,
): String {
    // Tencent is checked before any AMap config is read, so only its own key check applies. origin
    // is dropped on this path because that page shows only the store.
    if (provider == MapProvider.TENCENT) {
        return buildTencentStoreMapHtml(name, address, latitude, longitude)
    }

    // Keys are trimmed so a whitespace-only config value counts as blank in the check below.
    // Surrounding spaces also never reach the script URL or the security config.
    val amapKey = AppConfig.MapConfig.amapJsKey.trim()
    val securityCode = AppConfig.MapConfig.amapJsSecurityCode.trim()

    // Without a key the AMap SDK cannot load, so a fixed centred message page is returned instead.
    // Only a warning is logged, and none of the store values are used.
    if (amapKey.isBlank()) {
        AppLogger.w(TAG, "缺少高德 JS Key，地图不可用")
        return """<!DOCTYPE html><html><head><meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;
background:#F5F5F5;color:#999;font-size:14px;font-family:-apple-system,sans-serif}</style></head>
<body>地图暂不可用</body></html>"""
    }

    // 高德安全密钥：在加载 JS API 之前声明；为空则不输出。
    val securityBlock = if (securityCode.isEmpty()) ""
        else """<script>window._AMapSecurityConfig = { securityJsCode: '$securityCode' };</script>"""

    // 设备定位（WGS84）。拿不到就不画当前位置、不规划路线。
    val originJs = origin?.let { "[${coordText(it.longitude)}, ${coordText(it.latitude)}]" } ?: "null"

    // The IIFE fills the card through textContent, centres the map on the store and adds its
    // marker with zIndex 120, above the 110 of the position marker. When ORIGIN_WGS is null it
    // shows a muted message and returns. Otherwise convertFrom shifts the point to GCJ-02, falling
    // back to the raw point on failure. planRoute is hoisted, so it is callable from that
    // callback. Example: 2340 m and 410 s show 2.3 km and round(6.83) = 7 minutes; 20 s rounds to
    // 0 and is raised to 1.
    return """<!DOCTYPE html>
<html lang="zh-CN">
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
  <title>门店位置</title>
  <style>
    html, body, #container { width: 100%; height: 100%; margin: 0; padding: 0; overflow: hidden; background: #F5F5F5; }
    /* 底部卡片：门店名 / 地址 / 路线信息 */
    #card {
      position: fixed; left: 12px; right: 12px; bottom: 16px; box-sizing: border-box;
      background: #fff; border-radius: 14px; box-shadow: 0 4px 16px rgba(0,0,0,.14);
      padding: 12px 14px; font-family: -apple-system, sans-serif;
    }
    #cardTitle { font-size: 15px; font-weight: 600; color: #1A1A1A; margin: 0 0 3px 0;
      overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
    #cardAddr { font-size: 12px; color: #888; margin: 0 0 8px 0; line-height: 1.45; }
    #routeInfo { font-size: 13px; font-weight: 600; color: #FF5A1F; }
    #routeInfo.muted { color: #999; font-weight: 400; }
    /* 高德给标注 label 默认描一圈蓝边 + 白底，会把我们自己的卡片框套成双层。 */
    .amap-marker-label { border: none !important; background: transparent !important; padding: 0 !important; }
  </style>
  $securityBlock
  <script src="https://webapi.amap.com/maps?v=2.0&key=$amapKey&plugin=AMap.Driving,AMap.Geocoder"></script>
</head>
<body>
<div id="container"></div>
<div id="card">
  <div id="cardTitle"></div>
  <div id="cardAddr"></div>
  <div id="routeInfo" class="muted">正在规划路线…</div>
</div>
<script>
(function () {
  var STORE = { lat: ${coordText(latitude)}, lng: ${coordText(longitude)},
                name: ${toJsString(name)}, addr: ${toJsString(address)} };
  var ORIGIN_WGS = $originJs;

  document.getElementById('cardTitle').textContent = STORE.name;
  document.getElementById('cardAddr').textContent = STORE.addr;

  var info = document.getElementById('routeInfo');
  function showInfo(text, muted) {
    info.textContent = text;
    if (muted) { info.className = 'muted'; } else { info.className = ''; }
  }

  // 标注 label 的 content 按 HTML 解析，门店名先转义
  function escapeHtml(text) {
    return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;')
      .replace(/>/g, '&gt;').replace(/"/g, '&quot;').replace(/'/g, '&#39;');
  }

  var map = new AMap.Map('container', {
    zoom: 15, viewMode: '2D', resizeEnable: true,
    center: [STORE.lng, STORE.lat]
  });

  var storeMarker = new AMap.Marker({
    position: [STORE.lng, STORE.lat],
    title: STORE.name,
    zIndex: 120,
    label: {
      direction: 'top', offset: new AMap.Pixel(0, -4),
      content: '<div style="max-width:220px;padding:4px 8px;border-radius:6px;' +
        'background:#fff;box-shadow:0 2px 8px rgba(0,0,0,.16);font-size:12px;' +
        'color:#1A1A1A;white-space:nowrap;overflow:hidden;text-overflow:ellipsis;">' +
        escapeHtml(STORE.name) + '</div>'
    }
  });
  storeMarker.setMap(map);

  if (!ORIGIN_WGS) {
    showInfo('未获取到当前位置，暂时无法规划路线', true);
    return;
  }

  // 设备定位是 WGS84，高德底图是 GCJ-02，偏移几百米；转换失败就按原值画。
  AMap.convertFrom(ORIGIN_WGS, 'gps', function(status, result) {
    var current;
    if (status === 'complete' && result && result.locations && result.locations.length) {
      current = result.locations[0];
    } else {
      current = new AMap.LngLat(ORIGIN_WGS[0], ORIGIN_WGS[1]);
    }
    new AMap.Marker({
      position: current,
      title: '我的位置',
      zIndex: 110,
      icon: new AMap.Icon({
        size: new AMap.Size(18, 18),
        imageSize: new AMap.Size(18, 18),
        image: 'https://webapi.amap.com/theme/v1.3/markers/n/mark_b.png'
      })
    }).setMap(map);
    planRoute(current);
  });

  function planRoute(current) {
    if (typeof AMap.Driving !== 'function') {
      showInfo('路线规划暂不可用', true);
      return;
    }
    var driving = new AMap.Driving({
      map: map,
      hideMarkers: true,
      showTraffic: false,
      policy: AMap.DrivingPolicy.LEAST_TIME
    });
    driving.search(current, new AMap.LngLat(STORE.lng, STORE.lat), function(status, result) {
      if (status !== 'complete') {
        showInfo('路线规划失败，可点右上角「地图App」导航', true);
        return;
      }
      var route = result && result.routes && result.routes[0];
      if (!route) {
        showInfo('未找到驾车路线，可点右上角「地图App」导航', true);
        return;
      }
      var km = route.distance / 1000;
      var minutes = Math.max(1, Math.round(route.time / 60));
      showInfo('距您 ' + km.toFixed(1) + ' 公里 · 驾车约 ' + minutes + ' 分钟', false);
      // 地图自动缩放到「我 → 门店」的范围
      map.setFitView(null, false, [80, 40, 140, 40]);
    });
  }
})();
</script>
</body>
</html>"""
}

// 腾讯地图路径：嵌 apis.map.qq.com/tools/poimarker 页面 iframe，只显示门店 pin，
// 不显示设备当前位置、不做路线规划；顶部卡片文案说明这一点。
private fun buildTencentStoreMapHtml(
    name: String,
    address: String,
    latitude: Double,
    longitude: Double,
): String {
    // This uses the same trim-then-blank rule as the AMap key and the same placeholder page.
    val tencentKey = AppConfig.MapConfig.tencentJsKey.trim()
    if (tencentKey.isBlank()) {
        AppLogger.w(TAG, "缺少腾讯地图 JS Key，地图不可用")
        return """<!DOCTYPE html><html><head><meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1.0">
<style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;
background:#F5F5F5;color:#999;font-size:14px;font-family:-apple-system,sans-serif}</style></head>
<body>地图暂不可用</body></html>"""
    }

    // marker= 参数格式：coord:纬度,经度;title:标题;addr:地址，标题和地址做 URL 参数编码。
    val markerParam =
        "coord:${coordText(latitude)},${coordText(longitude)}" +
            ";title:${name.encodeURLParameter()}" +
            ";addr:${address.encodeURLParameter()}"

    // Tencent's page receives the store only through the marker query value. With latitude 31.2
    // and longitude 121.5, markerParam starts with coord:31.200000,121.500000, followed by the
    // URL-encoded title and address. The card text is set separately from script using toJsString
    // literals. The ampersands in src are written as &amp; because the URL sits inside an HTML
    // attribute.
    return """<!DOCTYPE html>
<html lang="zh-CN">
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0, viewport-fit=cover">
  <title>门店位置</title>
  <style>
    html, body { margin: 0; padding: 0; height: 100%; overflow: hidden; background: #F5F5F5; }
    #mapPage { position: fixed; top: 0; left: 0; width: 100vw; height: 100vh; border: none; }
    /* 腾讯的 poimarker 自己在底部有信息条，所以卡片放顶部，别互相盖住。 */
    #card {
      position: fixed; left: 12px; right: 12px; top: 12px; box-sizing: border-box;
      background: #fff; border-radius: 14px; box-shadow: 0 4px 16px rgba(0,0,0,.14);
      padding: 12px 14px; font-family: -apple-system, sans-serif;
    }
    #cardTitle { font-size: 15px; font-weight: 600; color: #1A1A1A; margin: 0 0 3px 0;
      overflow: hidden; text-overflow: ellipsis; white-space: nowrap; }
    #cardAddr { font-size: 12px; color: #888; margin: 0 0 8px 0; line-height: 1.45; }
    #routeInfo { font-size: 12px; color: #999; }
  </style>
</head>
<body>
<iframe id="mapPage" allow="geolocation" frameborder="0"
  src="https://apis.map.qq.com/tools/poimarker?type=0&amp;marker=${markerParam}&amp;key=$tencentKey&amp;referer=myapp"></iframe>
<div id="card">
  <div id="cardTitle"></div>
  <div id="cardAddr"></div>
  <div id="routeInfo">腾讯地图仅显示位置 · 切换到「高德」可看驾车路线</div>
</div>
<script>
  document.getElementById('cardTitle').textContent = ${toJsString(name)};
  document.getElementById('cardAddr').textContent = ${toJsString(address)};
</script>
</body>
</html>"""
}

/** 坐标按 6 位小数写进 JS 模板。
 *  用整型运算拼接，不依赖 locale 的小数点符号。 */
private fun coordText(degrees: Double): String {
    // 6 位小数约 0.1 米精度。
    val negative = degrees < 0
    // Rounding the absolute value and adding the sign separately keeps whole and frac
    // non-negative. For example, -0.05 gives micros 50000, so whole is 0 and frac is 50000.
    val micros = kotlin.math.round(kotlin.math.abs(degrees) * 1_000_000.0).toLong()
    val whole = micros / 1_000_000
    val frac = micros % 1_000_000
    // frac is zero-padded to six digits, so 50000 becomes .050000 and the result is -0.050000. A
    // carry is handled by the integer split: 0.9999999 rounds to 1000000 micros and prints as
    // 1.000000.
    return (if (negative) "-" else "") + "$whole." + frac.toString().padStart(6, '0')
}

/** 把任意字符串转成可以安全嵌入 JS 的双引号字符串字面量。 */
private fun toJsString(s: String): String {
    val sb = StringBuilder()
    sb.append('"')
    s.forEach { ch ->
        when (ch) {
            '\\' -> sb.append("\\\\")
            '"' -> sb.append("\\\"")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '<' -> sb.append("\\u003C")
            '>' -> sb.append("\\u003E")
            '&' -> sb.append("\\u0026")
            else -> sb.append(ch)
        }
    }
    sb.append('"')
    return sb.toString()
}
