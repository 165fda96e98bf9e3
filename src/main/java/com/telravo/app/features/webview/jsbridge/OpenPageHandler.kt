/*
 * Turns an H5 openPage request into native navigation. The handler parses the params, works out a
 * page name and, for search only, asks GuestGate first. It then looks the name up in pageRegistry,
 * builds the Screen from the params and pushes it on the main dispatcher. Factories in the
 * registry return null when a required id is missing, and the handler answers that with 400. The
 * private JsonObject helpers at the end read fields leniently, so a missing key or a JSON null
 * becomes an empty string or a default value.
 */
package com.telravo.app.features.webview.jsbridge

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.guest.GuestAction
import com.telravo.app.core.ui.guest.GuestGate
import com.telravo.app.features.webview.NativeBridgeHandler
import com.telravo.app.features.webview.fail
import com.telravo.app.features.webview.ok
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.chat.ChatDetailScreen
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.contacts.ContactsScreen
import com.telravo.app.features.contacts.group.GroupListScreen
import com.telravo.app.features.group.CreateGroupScreen
import com.telravo.app.features.group.GroupProfileScreen
import com.telravo.app.features.mappicker.MapPickerScreen
import com.telravo.app.features.notification.InteractionNotificationScreen
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.features.search.SearchScreen
import com.telravo.app.features.webview.NativeWebViewScreen
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * method: "openPage" — 根据 page/params 从 pageRegistry 查找页面后推入导航栈。
 *
 * 特殊规则：page="search" 时先通过 GuestGate 检查登录，未通过则不跳转直接返回。
 */
class OpenPageHandler : NativeBridgeHandler {
    override fun methodName(): String = "openPage"

    override fun handle(paramsJson: String, callback: (String) -> Unit) {
        try {
            // An empty paramsJson is parsed as "{}". A body that is not a JSON object makes
            // jsonObject throw, and the catch below turns that into a 500.
            val params = bridgeJson.parseToJsonElement(paramsJson.takeIf { it.isNotEmpty() } ?: "{}").jsonObject
            val page = params.str("page").trim()
            val extraUrl = params.strOrNull("url")
            // 未指定 page 但带有 url 时默认打开 webview
            val resolvedPage = when {
                page.isNotEmpty() -> page
                extraUrl.isNullOrEmpty() -> ""
                else -> "webview"
            }
            if (resolvedPage == "search") {
                // When requireLogin returns false, JS still gets an ok result naming the page, but
                // nothing is pushed.
                if (!GuestGate.requireLogin(GuestAction.Search)) {
                    callback(ok(buildJsonObject { put("page", resolvedPage) }))
                    return
                }
            }
            val creator = pageRegistry[resolvedPage]
            if (creator == null) {
                if (AppConfig.App.debug) {
                    println("🟡 [JsBridge] " + "openPage 未知页面: '$resolvedPage' (registered=${pageRegistry.keys})")
                }
                callback(fail(404, "Unknown page: $resolvedPage"))
                return
            }
            // A nested "params" object is used when one is present. Otherwise, including when
            // "params" is not an object, the top-level object is used, so a top-level url or title
            // still reaches the factory.
            val rawParams = params["params"] as? JsonObject ?: params
            val screen = creator(rawParams)
            if (screen == null) {
                callback(fail(400, "Invalid params for page: $resolvedPage"))
                return
            }
            // The push and the success callback run together on Main, so JS gets ok only after
            // AppNavigator.push has been called. handle itself returns before that happens.
            bridgeScope.launch(Dispatchers.Main) {
                if (AppConfig.App.debug) {
                    println("🟢 [JsBridge] " + "H5 openPage → $resolvedPage")
                }
                AppNavigator.push(screen)
                callback(ok(buildJsonObject { put("page", resolvedPage) }))
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [JsBridge] " + "openPage 异常: ${e.message}")
            }
            callback(fail(500, e.message ?: "openPage 失败"))
        }
    }
}

/**
 * [BUSINESS] OpenPage 路由注册表 —— `pageName` -> `(params) -> Screen`。
 *
 * - `params` 为与 `pageName` 对应页面的入参对象；
 * - 返回 [Screen] 供调用方跳转；返回 `null` = 必填参数缺失，保持当前页。
 */
val pageRegistry: Map<String, (JsonObject) -> Screen?> = buildMap<String, (JsonObject) -> Screen?> {
    // showChrome defaults to true. A url that is blank after trimming makes the factory return
    // null.
    put("webview") { p ->
        val url = p.str("url").trim()
        val title = p.strOrNull("title").orEmpty()
        val showChrome = p.bool("showChrome", default = true)
        if (url.isEmpty()) null else NativeWebViewScreen(url, title, showChrome, defaultPaopaoJsHandlers())
    }
    put("friendProfile") { p ->
        // [BUSINESS] 名片信息不全 -> 保持当前页。
        val userId = p.str("peerUserID")
        if (userId.isEmpty()) null
        else FriendProfileScreen(userId, p.str("showName"), p.str("faceURL"))
    }
    put("groupProfile") { p ->
        val id = p.str("groupID")
        if (id.isEmpty()) null
        else GroupProfileScreen(
            id, p.str("groupName"), p.str("faceURL"), p.int_("memberCount"),
            p.str("introduction"), p.bool("isJoined"),
        )
    }
    put("chat") { p ->
        // [BUSINESS] 三个会话标识全缺才保持当前页；conversationType 缺省为 1。
        val userId = p.str("peerUserID")
        val groupId = p.str("peerGroupID")
        val convId = p.str("conversationID")
        // For example, {"peerGroupID":"g1"} opens a chat with empty user and conversation ids and
        // conversationType 1.
        if (userId.isEmpty() && groupId.isEmpty() && convId.isEmpty()) null
        else ChatScreen(convId, userId, groupId, p.str("showName"), p.str("faceURL"), p.int_("conversationType", default = 1))
    }
    put("chatDetail") { p ->
        val userId = p.str("peerUserID")
        if (userId.isEmpty()) null
        else ChatDetailScreen(userId, p.str("showName"), p.str("faceURL"), p.str("conversationID"))
    }
    // These pages take no input and never return null, so any params are ignored.
    put("contacts") { ContactsScreen() }
    put("search") { SearchScreen() }
    put("groupList") { GroupListScreen() }
    put("createGroup") { CreateGroupScreen() }
    put("notification") { InteractionNotificationScreen() }
    put("mapPicker") { MapPickerScreen() }
}

/**
 * A missing key or a JSON null gives "". An object or array value makes jsonPrimitive throw, which
 * surfaces as a 500.
 */
private fun JsonObject.str(key: String): String = (this[key]?.jsonPrimitive?.contentOrNull).orEmpty()

private fun JsonObject.strOrNull(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

/** [BUSINESS] 按 Int 解析字段；缺省/非法 -> [default]。 */
private fun JsonObject.int_(key: String, default: Int = 0): Int =
    this[key]?.jsonPrimitive?.intOrNull ?: default

/** [BUSINESS] Boolean 字段可能以字面量或字符串传入，统一解析；缺省/非法 -> [default]。 */
private fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
    val primitive = this[key]?.jsonPrimitive ?: return default
    // Only a JSON null falls through to default. A string that does not parse as a boolean, such
    // as "yes", yields false even when default is true.
    return primitive.booleanOrNull ?: primitive.contentOrNull?.lowercase()?.let { it == "true" } ?: default
}
