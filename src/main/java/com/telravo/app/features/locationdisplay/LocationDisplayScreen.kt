/*
 * Shows a list of map markers on a full-screen page: a fixed top bar with a back button and title
 * sits above a web view that renders locally built HTML instead of loading a URL. The screen
 * builds the HTML once for its markers and passes it inline to NativeWebView, and the top bar's
 * back action pops the navigator. The builder returns a static notice when the map key is blank or
 * there are no markers. Otherwise it returns a page whose iframe points at the poimarker tool,
 * with every marker's coordinates, title and address packed into one query parameter.
 */
package com.telravo.app.features.locationdisplay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.features.webview.NativeWebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.config.AppConfig
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.ktor.http.encodeURLParameter
import kotlin.math.abs
import kotlin.math.round

/**
 * Markers and title are fixed for the screen's lifetime, so the generated page depends only on the
 * constructor arguments.
 */
class LocationDisplayScreen(
    private val markers: List<LocationMarker>,
    private val title: String = "位置",
) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided, so this screen must be shown
        // inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // Keyed on markers so recompositions reuse the same HTML string instead of reformatting
        // every coordinate; the title is not part of the page, so it is not a key.
        val html = remember(markers) { buildLocationDisplayHtml(markers) }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The bar comes first in the Column, and the web view takes the space below it.
            LocationDisplayTopBar(
                title = title,
                onBack = { navigator.pop() },
            )
            // The page is rendered from inline HTML, so no URL is loaded.
            NativeWebView(
                url = "",
                onBack = null,
                title = title,
                showChrome = false,
                bridgeHandlers = emptyList(),
                html = html,
            )
        }
    }
}

/**
 * Used only as a prefix in the debug log lines below.
 */
private const val TAG = "LocationDisplay"

/** 坐标固定保留 6 位小数，不受本地化格式影响。 */
private fun Double.coordText(): String {
    // The sign is handled separately and rounding is done on the absolute value, so negative
    // coordinates round the same way as positive ones.
    val sign = if (this < 0) "-" else ""
    // Scales to millionths and rounds to the nearest one, e.g. 116.3974 gives 116397400.
    val micro = round(abs(this) * 1_000_000).toLong()
    // Integer part is micro / 1e6, and the remainder is left-padded to six digits: 116397400 gives
    // "116.397400", and 0.000012 gives micro 12 and "0.000012".
    return "$sign${micro / 1_000_000}.${(micro % 1_000_000).toString().padStart(6, '0')}"
}

/**
 * Position display page HTML.
 * Uses Tencent Maps poimarker iframe embed; falls back to a plain notice
 * when the map key is blank or there are no markers.
 */
internal fun buildLocationDisplayHtml(markers: List<LocationMarker>): String {
    // Read on every call, so a key configured later is picked up the next time the page is built.
    val key = AppConfig.MapConfig.tencentMapKey
    // Either condition alone produces the notice page, and the map service is never contacted in
    // that case.
    if (key.isBlank() || markers.isEmpty()) {
        // Logs which of the two causes triggered the fallback, only in debug builds.
        if (AppConfig.App.debug) println("\uD83D\uDFE1 [$TAG] 位置展示缺少配置: keyBlank=${key.isBlank()}, markers=${markers.size}")
        // A self-contained page that centres a grey notice on the same background colour as the
        // map page.
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">\n" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
            "<style>html,body{margin:0;height:100%;display:flex;align-items:center;justify-content:center;\n" +
            "background:#F5F5F5;color:#999;font-size:14px;font-family:-apple-system,sans-serif}</style></head>\n" +
            "<body>无法显示该位置</body></html>"
    }

    // Format: coord:lat,lng;title:xxx;addr:yyy|coord:lat,lng;...
    val markerParam = markers.joinToString("|") { m ->
        "coord:${m.lat.coordText()},${m.lng.coordText()};" +
            "title:${m.title.encodeURLParameter()};" +
            "addr:${m.addr.encodeURLParameter()}"
    }

    // Two markers produce a value such as "coord:39.908700,116.397400;title:A;addr:B|coord:...",
    // which is inserted unescaped into the src attribute.
    if (AppConfig.App.debug) println("🟢 [$TAG] 加载位置地图: markers=${markers.size}")
    // Title and addr are URL-encoded so their ';', '|', ':' or '&' cannot break the marker grammar
    // or the query. Inside the src attribute "&amp;" decodes to '&'. The loading text is hidden on
    // iframe onload; after 8 seconds, if it is still visible, it changes to a failure notice.
    return """<!DOCTYPE html>
<html lang="zh-CN">
<head>
  <meta charset="UTF-8" />
  <meta name="viewport" content="width=device-width, initial-scale=1.0, viewport-fit=cover" />
  <meta http-equiv="Permissions-Policy" content="geolocation=*" />
  <title>位置展示</title>
  <style>
    html, body {
      margin: 0; padding: 0; height: 100%; overflow: hidden;
      background: #F5F5F5;
    }
    #mapPage {
      position: fixed; top: 0; left: 0;
      width: 100vw; height: 100vh;
      border: none;
    }
    #loading {
      position: fixed; top: 50%; left: 50%;
      transform: translate(-50%, -50%);
      color: #999; font-size: 14px; font-family: -apple-system, sans-serif;
    }
  </style>
</head>
<body>
  <div id="loading">加载地图中...</div>
  <iframe id="mapPage" allow="geolocation" frameborder="0"
    src="https://apis.map.qq.com/tools/poimarker?type=0&amp;marker=$markerParam&amp;key=$key&amp;referer=myapp"></iframe>
  <script>
    var iframe = document.getElementById('mapPage');
    var loadingEl = document.getElementById('loading');
    iframe.onload = function() {
      if (loadingEl) loadingEl.style.display = 'none';
    };
    // 兜底：iframe 已经加载失败时 onload 也可能不触发，8 秒后别再骗用户"加载中"
    setTimeout(function() {
      if (loadingEl && loadingEl.style.display !== 'none') {
        loadingEl.textContent = '地图加载失败';
      }
    }, 8000);
  </script>
</body>
</html>"""
}
/**
 * 位置展示顶部栏：左侧返回按钮 + 居中标题，底部画一条细分隔线。
 */
@Composable
internal fun LocationDisplayTopBar(title: String, onBack: () -> Unit) {
    // statusBarsPadding comes before height, so the 52dp bar sits below the status bar, and the
    // background fills only that bar. The right Spacer is 36dp wide to match the icon's 8dp start
    // padding plus 28dp size, which keeps the weighted title centred on the screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(52.dp)
            .background(Color.White.copy(alpha = 0.96f))
            .drawBehind {
                // Drawn after the background modifier, so the half-dp line lies over the
                // translucent fill along the bar's bottom edge.
                drawLine(
                    color = TopBarBorderColor,
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx(),
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左：返回按钮
        Icon(
            imageVector = Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            tint = TopBarIconTint,
            modifier = Modifier
                .clickable(onClick = onBack)
                .padding(start = 8.dp, top = 14.dp, end = 0.dp, bottom = 14.dp)
                .size(28.dp),
        )
        // 中：标题
        Text(
            text = title,
            color = TopBarTitleColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // 右：占位，保持标题居中
        Spacer(
            modifier = Modifier
                .size(36.dp)
                .padding(start = 8.dp, top = 14.dp, end = 12.dp, bottom = 14.dp),
        )
    }
}

/**
 * Private colours shared by the top bar for its divider, title and back icon.
 */
private val TopBarBorderColor = Color(0xFFEEEEEE)
private val TopBarTitleColor = Color(0xFF1A1A1A)
private val TopBarIconTint = Color(0xFF333333)
