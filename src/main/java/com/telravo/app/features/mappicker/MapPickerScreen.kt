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

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // ── 回调数据 ──
        val pickedLocation = remember { mutableStateOf<MapPickerLocationData?>(null) }
        val selectedProvider = remember { mutableStateOf(initialProvider) }
        // Starts from the last saved location, which may be null until a fresh fix arrives.
        val initialDeviceLocation = remember { mutableStateOf(loadLastDeviceLocation()) }

        // 请求定位权限并获取最新定位，偏移超过 80 米时更新初始位置
        LaunchedEffect(Unit) {
            try {
                if (!PermissionManager.isGranted(PermissionType.LOCATION)) {
                    PermissionManager.request(PermissionType.LOCATION)
                }
                // A null result ends the effect and leaves the cached location as the map's
                // starting point.
                val latest = getFreshDeviceLocation(timeoutMs = 4_000L) ?: return@LaunchedEffect
                // The fix is saved before the distance check, so the cache refreshes even when the
                // on-screen start point stays unchanged.
                saveLastDeviceLocation(latest)
                val current = initialDeviceLocation.value
                // The start point is replaced only when nothing was cached or the fix is more than
                // 80 m away, so small drifts do not re-center the map.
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
            // Rebuilt whenever the provider changes, so the handler is always bound to the map
            // source being shown.
            listOf(
                OnLocationPickedHandler(selectedProvider.value) { data ->
                    if (AppConfig.App.debug) {
                        println(
                            "🟢 [MapPicker] 收到位置: provider=${data.provider.shortName}, " +
                                "name=${data.name}, addr=${data.addr}, " +
                                "lat=${data.lat}, lng=${data.lng}, adcode=${data.adcode}, " +
                                "hasMapImg=${data.staticMapBytes != null}"
                        )
                    }
                    pickedLocation.value = data
                },
            )
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val canSend = pickedLocation.value != null

            val onBack = remember(navigator) {
                {
                    navigator.pop()
                    // Makes the lambda return Unit instead of the result of pop().
                    Unit
                    }
            }

            val onSend = remember(this@MapPickerScreen, navigator) {
                {
                    // The state is read when the lambda runs, so this remembered lambda still sees
                    // the latest pick.
                    val data = pickedLocation.value
                    if (data != null) {
                        // The caller is notified only when a location was picked, but the screen
                        // is popped either way.
                        onLocationPicked?.invoke(data)
                    }
                    navigator.pop()
                    Unit
                    }
            }

            // ── 顶部栏 ──
            MapPickerTopBar(
                title = "选择地图",
                canSend = canSend,
                onBack = onBack,
                onSend = onSend,
            )

            // ── 地图源切换栏 ──
            val currentProvider = selectedProvider.value
            // No keys are needed because the lambda reads and writes the state holders, which stay
            // the same across recompositions.
            val onMapProviderChange = remember {
                { provider: MapProvider ->
                    if (provider != selectedProvider.value) {
                        selectedProvider.value = provider
                        pickedLocation.value = null // 切换地图源时清空已选位置
                    }
                }
            }
            MapProviderSwitch(
                currentProvider = currentProvider,
                onProviderChange = onMapProviderChange,
            )

            // ── 内嵌 H5 地图选点 ──
            MapPickerWebView(
                modifier = Modifier.weight(1f),
                provider = selectedProvider.value,
                callbacks = callbacks,
                initialDeviceLocation = initialDeviceLocation.value,
            )
        }
    }
}
