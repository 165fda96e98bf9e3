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
                provider = provider,
                onChange = { if (it != provider) provider = it },
            )

            // weight(1f) gives the map all height left below the top bar and provider switch, so
            // the overlay centres within the map area.
            Box(modifier = Modifier.weight(1f)) {
                NativeWebView(
                    url = "",
                    showLoading = false,
                    htmlContent = mapHtml,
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
