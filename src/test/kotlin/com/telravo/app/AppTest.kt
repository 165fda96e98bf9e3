package com.telravo.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import cafe.adriel.voyager.core.annotation.InternalVoyagerApi
import cafe.adriel.voyager.core.model.ScreenModelStore
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.storage.createSettings
import com.telravo.app.core.ui.guest.GuestWelcomeState
import com.telravo.stub.Store
import com.telravo.stub.StubServer
import com.telravo.stub.hmacMd5
import com.telravo.stub.md5
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.time.Duration

/**
 * The harness every stage-3 test uses. Each test gets a fresh stand-in server in this process
 * (its own port for this JVM, so test classes may run in parallel forks), the app's stored session
 * cleared, the Compose resources provider, and the real MainActivity started as a user starts it.
 * [startAsGuest] lets the start run and dismisses its dialogs; [registerThroughScreens] and
 * [login] make the user that the test acts as; [makeUser] makes the other side (a friend, a buyer,
 * a merchant) through the server's own endpoints, as that user's app would.
 */
@OptIn(InternalVoyagerApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        override fun before() {
            server = StubServer.start(port)
            if (systemSettings.isNotEmpty()) Store.seed += "system_settings" to Store.seedObj("system_settings") + systemSettings
            Robolectric.setupContentProvider(
                AndroidContextProvider::class.java, "com.telravo.app.resources.AndroidContextProvider"
            )
            // Robolectric keeps the app's singletons between tests: start from no stored session.
            GalleryProvider.photos.clear(); GalleryProvider.videos.clear()
            Robolectric.setupContentProvider(GalleryProvider::class.java, "media")
            SettingsManager.init(createSettings(ApplicationProvider.getApplicationContext()))
            AccountManager.clearAll()
            GuestWelcomeState.shownThisProcess = false
            com.telravo.app.features.home.HomeScreen.selectedTabState.value = 0
            // and with what the last test's process kept running gone, as when a process dies: its
            // IM connection and its notification long poll
            io.openim.android.sdk.OpenIMClient.getInstance().unInit()
            com.telravo.app.features.notification.NotificationPollManager.stop()
            // and from no screen models of the last test (Voyager keeps them in one global store)
            ScreenModelStore.screenModels.values.forEach { it.onDispose() }
            ScreenModelStore.screenModels.clear()
            ScreenModelStore.dependencies.clear()
            // The device: its own id, as every phone has one (the server tells known devices apart
            // by it), and a network that reaches the internet (the app's recovery waits for one).
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-$port")
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
        }
        override fun after() = server.stop()
    }

    @get:Rule(order = 1) @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    val compose = createAndroidComposeRule<MainActivity>(effectContext())

    /** The compose rule's effect context; a class whose effects must resume on the main thread gives a StandardTestDispatcher. */
    open fun effectContext(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

    lateinit var server: StubServer

    /** Operator switches (system_settings keys, e.g. "mall_switch" to true) set before the app starts. */
    open val systemSettings: Map<String, Any?> = emptyMap()

    /** Time moves only by [pump]: a blinking cursor or a spinner never lets Compose idle by itself. */
    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    // ── time and screen ──

    /** Lets [ms] of app time pass: Compose's clock, the main looper's clock, and real time for IO. */
    fun pump(ms: Long = 100) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 50L)
            compose.mainClock.advanceTimeBy(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // Writes made outside a composition (a tap's push) reach it by these notifications. Compose
            // sends them through AndroidUiDispatcher.Main, which a test ending mid-dispatch can leave
            // stopped for the rest of the JVM (Robolectric drops the main looper's queue between tests).
            androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
            settleWindows()
            Thread.sleep(2)
            left -= step
        }
    }

    /**
     * Robolectric draws no window, and Compose lays out what changed without a change of size only
     * when its view draws. The test's idling asks such a view for a new layout instead; a window that
     * wraps its content (a dialog) is then measured twice with other constraints, and each text field
     * in it stores its new text layout, which asks for a layout again, without end. So each window
     * but the activity's gets, at its pre-draw, the layout pass that its draw runs on a device.
     */
    private fun settleWindows() {
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<android.view.View>
        fun roots(v: android.view.View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v) else
            (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        windows.filter { (it.layoutParams as? android.view.WindowManager.LayoutParams)?.type != android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION && settled.add(it) }.forEach { w ->
            w.viewTreeObserver.addOnPreDrawListener {
                androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
                roots(w).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
                true
            }
        }
    }
    private val settled = java.util.Collections.newSetFromMap(java.util.WeakHashMap<android.view.View, Boolean>())

    /** Pumps until [cond] holds, or fails after [timeoutMs] of real time. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!runCatching(cond).getOrDefault(false)) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out waiting for $what; on screen: ${texts()}; last toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            pump(50)
        }
    }

    /**
     * Every text on the screen, in all windows (dialogs, sheets and toasts aside: see [shows]).
     * Only what a user sees counts: see [seen].
     */
    fun texts(): List<String> = seenNodes(isRoot()).flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
    }.filter { seen(it) }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.text.let { listOfNotNull(it) }
    }

    /** Whether [text] is on the screen, or was shown in a toast (AppToast), which a user reads as well. */
    fun shows(text: String) = texts().any { it.contains(text) } || toasted(text)

    fun toasted(text: String) = ShadowToast.showedToast(text) || ShadowToast.getTextOfLatestToast()?.contains(text) == true

    fun waitText(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { shows(text) }

    private fun seenNodes(matcher: SemanticsMatcher) = compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes()

    /**
     * Whether a user sees [n]: it has a size (screens below the top one stay composed at zero size,
     * App.kt), and in the activity's window a finger on its centre lands on it and not on something
     * drawn over it (home keeps its 我的 layer composed under the other tabs), nor outside the window.
     */
    fun seen(n: SemanticsNode): Boolean {
        val b = n.boundsInRoot
        if (b.width <= 0f || b.height <= 0f) return false
        val main = mainWindow() ?: return true
        var root = n
        while (true) root = root.parent ?: break
        if (root.id != main.rootId) return true
        if (!main.bounds.contains(b.center)) return false
        val hit = main.hit(b.center.x, b.center.y)
        if (hit == n.id || hit == Int.MIN_VALUE) return true
        generateSequence(n.parent) { it.parent }.forEach { if (it.id == hit) return true }
        generateSequence(main.nodes[hit]) { it.parent }.forEach { if (it.id == n.id) return true }
        // a text field is drawn over its own placeholder
        return main.nodes[hit]?.config?.contains(SemanticsActions.SetText) == true
    }

    private class MainWindow(val rootId: Int, val bounds: androidx.compose.ui.geometry.Rect, val nodes: Map<Int, SemanticsNode>, val hit: (Float, Float) -> Int)

    /** The activity's Compose view and its own hit test (the one accessibility uses to find the node under a finger). */
    private fun mainWindow(): MainWindow? {
        fun find(v: android.view.View): android.view.View? = if (v is ViewRootForTest) v else
            (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val view = find(compose.activity.window.decorView) ?: return null
        val owner = (view as ViewRootForTest).semanticsOwner
        val delegate = view.javaClass.getDeclaredField("composeAccessibilityDelegate").apply { isAccessible = true }.get(view)
        val m = delegate.javaClass.getMethod("hitTestSemanticsAt\$ui_release", Float::class.java, Float::class.java)
        val root = owner.unmergedRootSemanticsNode
        return MainWindow(root.id, root.boundsInRoot, owner.getAllSemanticsNodes(mergingEnabled = false).associateBy { it.id }) { x, y -> m.invoke(delegate, x, y) as Int }
    }

    /** The first (or [last]) node that [matcher] finds among those a user sees ([seen]). */
    fun node(matcher: SemanticsMatcher, unmerged: Boolean = true, last: Boolean = false): SemanticsNodeInteraction {
        val all = compose.onAllNodes(matcher, useUnmergedTree = unmerged)
        val nodes = all.fetchSemanticsNodes()
        val i = if (last) nodes.indexOfLast { seen(it) } else nodes.indexOfFirst { seen(it) }
        return all[i.coerceAtLeast(0)]
    }

    /**
     * Taps the first thing on the screen that shows [text] (waiting for it first, and scrolling to it
     * when it lies below the fold of a page); [last] takes the last one, e.g. a sheet's button drawn
     * over a page that shows the same word.
     */
    fun tap(text: String, exact: Boolean = true, last: Boolean = false) {
        val m = hasText(text, substring = !exact)
        // the node may go and come back while a list reloads: the tap is tried until it lands
        waitUntil("\"$text\"") {
            if (!shows(text)) offscreen(m)?.let { runCatching { it.performScrollTo() } }
            shows(text) && runCatching { node(m, last = last).performClick() }.isSuccess
        }
        pump(300)
    }

    /** A node that [matcher] finds which lies outside the window (further down a scrolling page). */
    private fun offscreen(matcher: SemanticsMatcher): SemanticsNodeInteraction? {
        val main = mainWindow() ?: return null
        val all = compose.onAllNodes(matcher, useUnmergedTree = true)
        val i = all.fetchSemanticsNodes().indexOfFirst { n ->
            var root = n
            while (true) root = root.parent ?: break
            root.id == main.rootId && n.boundsInRoot.width > 0f && !main.bounds.contains(n.boundsInRoot.center)
        }
        return if (i < 0) null else all[i]
    }

    /** Scrolls the first list on the screen that can bring an item matching [matcher] into view (a lazy list composes only what shows). */
    fun scrollTo(matcher: SemanticsMatcher) {
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        lists.fetchSemanticsNodes().forEachIndexed { i, l ->
            if (seen(l) && runCatching { lists[i].performScrollToNode(matcher) }.isSuccess) { pump(100); return }
        }
        throw AssertionError("no list on the screen holds what was asked for; on screen: ${texts()}")
    }

    /**
     * Scrolls the page down until it shows [text]: a node scrolled out of a page measures nothing, so
     * [tap] cannot find it. The page's scroll action posts an animation that the pumped clock plays.
     */
    fun seek(text: String) {
        repeat(15) {
            if (text in texts()) return
            scrollDown(500f)
        }
    }

    /** Scrolls the page (the first vertical scroller a user sees) down by [by] pixels. */
    fun scrollDown(by: Float) {
        val pages = compose.onAllNodes(hasScrollAction())
        val i = pages.fetchSemanticsNodes().indexOfFirst { seen(it) && it.config.contains(SemanticsProperties.VerticalScrollAxisRange) }
        pages[i].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, by) }
        pump(600)
    }

    /** The system back (gesture or key), as MainActivity gets it. */
    fun back() {
        compose.activity.onBackPressedDispatcher.onBackPressed()
        pump(500)
    }

    /** Types [value] into the field that shows [hint] (its placeholder, label or current text). */
    fun type(hint: String, value: String) {
        waitUntil("field \"$hint\"") {
            compose.onAllNodes(hasSetTextAction() and hasText(hint, substring = true)).fetchSemanticsNodes().any { seen(it) } ||
                fieldNear(hint) != null
        }
        val direct = compose.onAllNodes(hasSetTextAction() and hasText(hint, substring = true)).fetchSemanticsNodes()
        if (direct.isNotEmpty()) {
            node(hasSetTextAction() and hasText(hint, substring = true), unmerged = false).performTextReplacement(value)
        } else {
            compose.onAllNodes(hasSetTextAction())[fieldNear(hint)!!].performTextReplacement(value)
        }
    }

    /** The index of the text field drawn nearest below or beside a text [hint] that sits outside it. */
    private fun fieldNear(hint: String): Int? {
        // a label that reads exactly [hint] wins over one that only contains it (库存 over 规格与库存)
        val label = (seenNodes(hasText(hint)) + seenNodes(hasText(hint, substring = true))).firstOrNull { seen(it) } ?: return null
        val fields = compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
        val at = label.boundsInRoot
        return fields.indices.filter { seen(fields[it]) && fields[it].boundsInRoot.bottom >= at.top }
            .minByOrNull { val b = fields[it].boundsInRoot; kotlin.math.abs(b.top - at.top) + kotlin.math.abs(b.left - at.right) / 4 }
    }

    // ── the start and the user ──

    /** Lets the start run (splash, settings, version check) and answers its dialogs as a user would. */
    fun startAsGuest() {
        // The seeded server has a newer version, and guest browsing on: both dialogs come once.
        tap("稍后再说")
        tap("稍后登录，先逛逛")
        waitUntil("the start dialogs gone") { !shows("稍后再说") && !shows("稍后登录，先逛逛") }
    }

    /** Opens the login page from the guest home's 我的 tab. */
    fun openLogin() {
        tap("我的")
        tap("登录 / 注册")
        waitText("立即登录")
    }

    /**
     * Registers a new user through the real screens (login page → 注册 → code → 立即注册 →
     * 完善资料), and returns it with its token.
     */
    fun registerThroughScreens(phone: String = nextPhone(), password: String = "secret123", nickname: String = "测试$phone".take(10)): TestUser {
        startAsGuest()
        openLogin()
        tap("注册")
        if (shows("同意并继续")) tap("同意并继续")
        type("请输入您的手机号", phone)
        type("请输入8-16位密码", password)
        tap("获取验证码")
        waitUntil("the code filled in") { !texts().contains("验证码") }
        tap("我已阅读并同意")
        tap("立即注册")
        waitText("完善信息")
        type("用户", nickname)
        tap("请选择生日")
        type("yyyy-MM-dd", "1995-06-15")
        tap("确定")
        tap("男")
        tap("完成")
        waitUntil("home after registering") { shows("消息") && !shows("完善信息") }
        return userByPhone(phone, password)
    }

    /** Logs in through the real login page with account and password. */
    fun loginThroughScreens(user: TestUser) {
        type("手机号 / 萧韵号 / 邮箱", user.phone)
        type("请输入密码", user.password)
        tap("立即登录")
        if (shows("同意并继续")) tap("同意并继续")
        waitUntil("home after login") { !shows("立即登录") && shows("消息") }
    }

    /** The quick way in for tests of other areas: a user made on the server, logged in through the login page. */
    fun login(nickname: String = "我自己"): TestUser {
        val me = makeUser(nickname)
        startAsGuest()
        openLogin()
        loginThroughScreens(me)
        return me
    }

    /** A user made through the server's own endpoints, as that user's app would: code, register, profile. */
    fun makeUser(nickname: String, phone: String = nextPhone(), password: String = "secret123"): TestUser {
        val guest = TestUser(port, "", phone, password, "")
        val code = guest.call("POST", "/auth/sendCode", mapOf("phone" to phone, "type" to "0")).jsonObject["verifyCode"]!!.jsonPrimitive.content
        val token = guest.call("POST", "/auth/registerByPhone",
            mapOf("phone" to phone, "code" to code, "password" to md5(password), "deviceId" to "device-$phone"))
            .jsonObject["token"]!!.jsonPrimitive.content
        val user = TestUser(port, token, phone, password, "")
        user.call("POST", "/mine/completeProfile", mapOf("nickname" to nickname, "portrait" to "", "gender" to "1"))
        return user.copy(id = user.call("GET", "/mine/getInfo").jsonObject["userId"]!!.jsonPrimitive.content)
    }

    // ── the device's edge ──

    /**
     * Puts a picture in the device's photo library (the MediaStore that the app's pickers query) and
     * grants the gallery permission, as a user who has photos and allows access; returns its uri.
     */
    fun addPhoto(bytes: ByteArray = PNG): String {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
        GalleryProvider.photos += bytes
        val uri = "content://media/external/images/media/${GalleryProvider.photos.size}"
        shadowOf(app.contentResolver).registerInputStreamSupplier(android.net.Uri.parse(uri)) { bytes.inputStream() }
        return uri
    }

    /** In the app's photo picker (图片和视频): ticks the first [count] pictures and taps its confirm button ([confirm], e.g. "发送"). */
    fun pickPhotos(count: Int, confirm: String) {
        waitText("图片和视频")
        waitUntil("the pictures") { ticks().size >= count }
        repeat(count) { i -> ticks()[i].let { compose.onAllNodes(androidx.compose.ui.test.hasClickAction(), true)[it].performClick() }; pump(200) }
        tap("$confirm($count)")
    }

    /** The picker's small round tick boxes (clickable squares under 40dp in its own window), as indexes among the clickable nodes. */
    private fun ticks(): List<Int> {
        val limit = 40 * compose.activity.resources.displayMetrics.density
        val mainRoot = mainWindow()?.rootId
        return compose.onAllNodes(androidx.compose.ui.test.hasClickAction(), true).fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.boundsInRoot.width in 1f..limit && kotlin.math.abs(n.boundsInRoot.width - n.boundsInRoot.height) < 2f &&
                generateSequence(n) { it.parent }.last().id != mainRoot }
            .map { it.index }
    }

    /** Makes [a] and [b] friends as their apps would: [a] asks, [b] agrees. */
    fun befriend(a: TestUser, b: TestUser) {
        a.call("POST", "/friend/apply", mapOf("userId" to b.id, "source" to "search", "remark" to ""))
        val apply = b.call("GET", "/friend/applyList").toString().substringAfter("\"applyId\":").trim('"').takeWhile { it.isLetterOrDigit() }
        b.call("POST", "/friend/applyAgree", mapOf("apply_id" to apply))
    }

    /** Sets [user]'s pay password as the user's app does: a code to the phone, then the password's md5. */
    fun setPayPassword(user: TestUser, payPwd: String = "123456") {
        val code = user.call("POST", "/mine/sendCode").jsonObject["verifyCode"]!!.jsonPrimitive.content
        user.call("POST", "/mine/setPayPass", mapOf("code" to code, "payPwd" to md5(payPwd)))
    }

    /** [cents] into [user]'s balance (a top-up that the payment provider reports paid: the test's part), and a pay password. */
    fun fund(user: TestUser, cents: Long, payPwd: String = "123456") {
        val order = user.call("POST", "/wallet/balance_recharge/orders", mapOf("custom_amount_cents" to cents, "pay_method" to "alipay"))
        server.markPaid(order.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
        setPayPassword(user, payPwd)
    }

    /** 消息 → pull the list down → the mini-program panel → [entry]. */
    fun openMiniProgram(entry: String) {
        tap("消息")
        waitUntil("the message list") { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().any { seen(it) } }
        node(hasScrollAction()).performTouchInput { swipeDown(startY = top + 20f, endY = bottom, durationMillis = 400) }
        pump(800)
        tap(entry)
    }

    /** A user the app registered, logged in on the server's side too (for what the test checks there). */
    fun userByPhone(phone: String, password: String): TestUser {
        val guest = TestUser(port, "", phone, password, "")
        val token = guest.call("POST", "/auth/loginByPwd", mapOf("phone" to phone, "password" to md5(password), "deviceId" to "device-$phone"))
            .jsonObject["token"]!!.jsonPrimitive.content
        val user = TestUser(port, token, phone, password, "")
        return user.copy(id = user.call("GET", "/mine/getInfo").jsonObject["userId"]!!.jsonPrimitive.content)
    }

    companion object {
        /** One port for this JVM; the app's settings and the server both read it. */
        val port: Int = ServerSocket(0).use { it.localPort }.also { p ->
            val base = "http://127.0.0.1:$p"
            System.setProperty("telravo.api.baseUrl", base)
            System.setProperty("telravo.im.apiUrl", base)
            System.setProperty("telravo.im.wsUrl", "ws://127.0.0.1:$p")
            System.setProperty("telravo.privacy.serviceUrl", "$base/protocol/service.html")
            System.setProperty("telravo.privacy.privacyUrl", "$base/protocol/privacy.html")
        }
        private var phoneSeq = 0
        fun nextPhone() = "138%08d".format(System.nanoTime() % 100_000_000 / 100 * 100 + (++phoneSeq % 100))
    }
}

/** The device's photo library: the pictures that [AppTest.addPhoto] put there (and videos), newest first, as MediaStore answers (their bytes are registered with the content resolver). */
class GalleryProvider : android.content.ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): android.database.Cursor {
        val cols = projection ?: arrayOf(android.provider.MediaStore.MediaColumns._ID)
        val c = android.database.MatrixCursor(cols)
        val held = if (uri.pathSegments.contains("images")) photos else if (uri.pathSegments.contains("video")) videos else emptyList()
        held.indices.reversed().forEach { i ->
            c.addRow(cols.map { col -> when (col) { android.provider.MediaStore.MediaColumns._ID -> (i + 1).toLong(); android.provider.MediaStore.MediaColumns.DATE_ADDED -> 1_700_000_000L + i
                android.provider.MediaStore.Video.VideoColumns.DURATION -> 3_000L; else -> 0L } }.toTypedArray())
        }
        return c
    }
    override fun getType(uri: android.net.Uri) = "image/png"
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        val photos = mutableListOf<ByteArray>()
        /** The videos, 3 s each (their bytes registered with the content resolver, their frames with the decoder). */
        val videos = mutableListOf<ByteArray>()
    }
}

/** A 1×1 PNG. */
val PNG: ByteArray = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

/** A user as the server knows it, and a client that calls the server the way that user's app does (signed). */
data class TestUser(val port: Int, val token: String, val phone: String, val password: String, val id: String) {
    /** Calls the server and returns `data` of the envelope; fails on a code other than 200. */
    fun call(method: String, path: String, body: Map<String, Any?>? = null): JsonElement {
        val env = raw(method, path, body)
        val code = env["code"]!!.jsonPrimitive.int
        if (code != 200) throw AssertionError("$method $path answered $code ${env["msg"]}")
        return env["data"] ?: JsonPrimitive("")
    }

    /** The whole envelope {code, msg, data}. */
    fun raw(method: String, path: String, body: Map<String, Any?>? = null): JsonObject {
        val appId = System.getProperty("telravo.app.id") ?: "telravo-local"
        val secret = System.getProperty("telravo.app.secret") ?: "ce093ed2d72eba02953f2c04271456b4"
        val ts = System.currentTimeMillis().toString()
        val conn = URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("appId", appId)
        conn.setRequestProperty("timestamp", ts)
        conn.setRequestProperty("sign", hmacMd5(secret, md5(appId + path + ts)))
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(toJson(body).toString().toByteArray()) }
        }
        val text = (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes().decodeToString() }
        return Json.parseToJsonElement(text).jsonObject
    }

    private fun toJson(v: Any?): JsonElement = when (v) {
        null -> kotlinx.serialization.json.JsonNull
        is JsonElement -> v
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
        is List<*> -> kotlinx.serialization.json.JsonArray(v.map { toJson(it) })
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
}
