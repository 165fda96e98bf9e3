package com.telravo.app.profile

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.telravo.app.features.webview.NativeBridgeJsInterface
import androidx.core.view.children
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.geometry.Offset
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.telravo.app.AppTest
import com.telravo.app.TestUser
import com.telravo.stub.Store
import com.telravo.stub.md5
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Profile and settings jobs (PF-xx), each walked from the start as a user would. */
class ProfileTest : AppTest() {
    /** PF-01: the 我的 tab shows my nickname, ID and stats; a picked photo becomes my profile background. */
    @Test
    fun seeMyProfileAndChangeBackground() {
        val me = login("小红")
        tap("我的")
        waitText("ID: ${user(me)["userNo"]}")
        assertEquals(listOf("0", "好友", "0", "关注"), texts().dropWhile { !it.startsWith("ID:") }.drop(1).take(4))
        addPhoto()
        tapAbove("小红", 300f)
        tap("从相册选择图片")
        pickFirstPhoto("确定")
        toast("背景已更新")
        assertEquals("image", user(me)["bgType"])
        assert(user(me)["bgUrl"].toString().contains("/oss/"))
    }

    /** PF-02: avatar and nickname go to review; gender, birthday (a valid date), region and signature change at once. */
    @Test
    fun editPersonalInfo() {
        val me = login("小红")
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("个人设置")
        addPhoto()
        tap("头像")
        pickFirstPhoto("选择")
        toast("已提交审核，通过后生效")
        tap("昵称")
        type("小红", "小红花")
        tap("保存")
        toast("已提交审核，通过后生效")
        back()
        waitText("审核中")
        assertEquals(listOf("portrait", "nickname"), (user(me)["profileReview"] as Map<*, *>)["fields"])
        assertEquals("小红", user(me)["nickname"])
        tap("我的性别")
        tap("女")
        toast("性别修改成功")
        back()
        tap("我的生日")
        tap("2000")
        scrollTap("31日")
        tap("2月")
        tap("保存")
        toast("生日修改成功")
        back()
        tap("我的地区")
        tap("请选择省份")
        tap("广东")
        tap("保存修改")
        toast("地区修改成功")
        back()
        waitText("广东·广州")
        tap("我的签名")
        type("请输入个性签名", "今天也要开心")
        tap("保存")
        toast("签名修改成功")
        back()
        waitText("今天也要开心")
        val u = user(me)
        // Day 31 picked, then February: the day is capped at the month's 29.
        assertEquals(listOf("2", "2000-02-29", "广东", "广州", "今天也要开心"), listOf(u["gender"], u["birthday"], u["province"], u["city"], u["intro"]))
    }


    /** PF-03: my QR card shows my name, ID and the QR code; 复制ID puts my ID on the clipboard. */
    @Test
    fun showMyQrCode() {
        val me = login("小红")
        tap("我的")
        node(hasContentDescription("我的二维码")).performClick()
        waitText("扫一扫二维码，添加我为好友")
        val no = user(me)["userNo"].toString()
        waitText("ID: $no")
        node(hasContentDescription("二维码")).assertExists()
        tap("复制ID")
        toast("已复制 ID: $no")
        val clip = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(no, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    /** PF-04: privacy switches: not found by phone, friends without asking, follow list hidden. */
    @Test
    fun privacySettings() {
        val me = login("小红")
        val other = makeUser("路人")
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("个人设置")
        scrollTap("账号隐私")
        switchBeside("通过手机号搜索到我").performClick()
        toast("隐私设置已更新")
        switchBeside("添加我时需要验证").performClick()
        switchBeside("关注列表").performClick()
        waitUntil("privacy saved") { user(me)["privacyFollowList"] == "1" && user(me)["privacyFriendVerify"] == "0" }
        assertEquals("1", user(me)["privacyPhone"])
        assertEquals(0, other.call("GET", "/friend/search/${me.phone}").jsonArray.size)
        assertEquals("true", other.call("POST", "/friend/apply", mapOf("userId" to me.id)).jsonObject["autoAccepted"].toString())
        assertEquals("true", other.call("GET", "/friend/getInfo/${me.id}").jsonObject["followListHidden"].toString())
    }

    /** PF-05: a new phone number, confirmed by the code sent to it. */
    @Test
    fun changePhone() {
        val me = login("小红")
        openSecurity()
        tap("修改手机号")
        val phone = nextPhone()
        type("手机号", phone)
        tap("获取验证码")
        tap("确认更换")
        toast("手机号修改成功")
        waitUntil("the page closed") { shows("登录设备管理") }
        assertEquals(phone, user(me)["phone"])
    }

    /** PF-06: bind an e-mail with the code sent to it. */
    @Test
    fun bindEmail() {
        val me = login("小红")
        openSecurity()
        tap("邮箱")
        type("邮箱地址", "hong@example.com")
        tap("获取验证码")
        waitUntil("the code filled in") { !texts().contains("验证码") }
        tap("确认绑定")
        waitText("ho***@example.com")
        assertEquals("hong@example.com", user(me)["email"])
    }

    /** PF-07: a new login password with the code sent to my phone; the new one logs in. */
    @Test
    fun changePassword() {
        val me = login("小红")
        openSecurity()
        tap("修改密码")
        tapLast("获取验证码")
        waitUntil("the code filled in") { !texts().contains("请输入验证码") }
        type("请输入您的新密码", "newpass123")
        type("请再次输入您的新密码", "newpass123")
        tap("确认修改")
        toast("密码修改成功")
        assertEquals(md5("newpass123"), runBlocking { Store.locked { Store.secrets[me.id]!!["password"] } })
    }

    /** PF-08: my login devices, this one marked 本机; with 安全登录 on, a new device must be authorised. */
    @Test
    fun loginDevicesAndSecureLogin() {
        val me = login("小红")
        openSecurity()
        tap("登录设备管理")
        waitText("本机")
        assertEquals(2, texts().count { it.contains("密码登录") || it.contains("注册") })
        back()
        back()
        scrollTap("安全登录")
        switchBeside("安全登录").performClick()
        waitUntil("secure login on") { runBlocking { Store.locked { Store.secrets[me.id]!!["securityLogin"] } } == true }
        val elsewhere = TestUser(port, "", me.phone, me.password, "").call("POST", "/auth/loginByPwd",
            mapOf("phone" to me.phone, "password" to md5(me.password), "deviceId" to "another-phone"))
        assertEquals("true", elsewhere.jsonObject["needDeviceAuth"].toString())
    }

    /** PF-09: clear the chat records, then delete the account: the server forgets me. */
    @Test
    fun clearChatsThenDeleteAccount() {
        val me = login("小红")
        val friend = makeUser("小绿")
        friend.call("POST", "/friend/apply", mapOf("userId" to me.id, "reason" to "hi"))
        me.call("POST", "/friend/applyAgree", mapOf("apply_id" to me.call("GET", "/friend/applyList").jsonArray[0].jsonObject["applyId"].toString()))
        imSend(friend, me, "在吗")
        waitText("在吗")
        openSecurity()
        tap("清空聊天")
        tap("清空全部聊天记录")
        tap("清空")
        toast("聊天记录已清空")
        assert(runBlocking { Store.locked { Store.table("imConvs").filter { it["owner"] == me.id }.all { (it["clearSeq"] as? Number)?.toInt() == 1 } } })
        back()
        tap("注销账号")
        tapLast("注销账号")
        tapLast("确认注销")
        toast("账号已注销")
        assertEquals(null, runBlocking { Store.locked { Store.users[me.id] } })
    }

    /** PF-10: a VIP bubble is refused to a plain user; the plain one is set on the server. */
    @Test
    fun chooseChatBubble() {
        val me = login("小红")
        tap("我的")
        tap("聊天气泡")
        waitText("会员")
        node(hasContentDescription("会员")).performClick()
        toast("该气泡需要VIP1才能使用")
        node(hasContentDescription("经典")).performClick()
        waitUntil("bubble saved") { user(me)["bubbleId"] == "1" }
    }

    /** PF-12: about us and its agreement, an FAQ answer, a feedback sent, teen mode on behind the pay password. */
    @Test
    fun aboutHelpFeedbackTeenMode() {
        val me = login("小红")
        setPayPassword(me, "123456")
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("关于我们")
        waitText("版本 ")
        tap("用户协议")
        waitText("用户服务协议")
        back()
        back()
        scrollTap("帮助中心")
        tap("如何充值？")
        waitText("在 钱包 页面选择充值金额。")
        back()
        scrollTap("建议反馈")
        tap("功能建议")
        type("请详细描述你的问题", "希望支持深色模式")
        tap("提交反馈")
        toast("感谢你的反馈")
        val fb = runBlocking { Store.locked { Store.table("reports").single { it["uid"] == me.id && it["type"] == "feedback" } } }
        assertEquals("suggestion" to "希望支持深色模式", fb["target_id"] to fb["content"])
        scrollTap("青少年模式")
        switchBeside("开启后限制部分功能使用").performClick()
        enterPayPassword("123456")
        toast("青少年模式已开启")
        waitText("未成年禁止充值")
    }

    /** PF-13: my favourites, filtered by type; one deleted is gone from the server. */
    @Test
    fun favouritesViewAndDelete() {
        val me = login("小红")
        me.call("POST", "/mine/favorites", mapOf("type" to "text", "content" to "明天见"))
        me.call("POST", "/mine/favorites", mapOf("type" to "link", "title" to "好文推荐", "url" to "https://example.com/a"))
        tap("我的")
        tap("我的收藏")
        waitText("好文推荐")
        tap("文字")
        waitUntil("only the text one") { shows("明天见") && !shows("好文推荐") }
        tap("删除")
        tapLast("删除")
        toast("已删除")
        waitText("还没有收藏的内容")
        assertEquals(listOf("link"), runBlocking { Store.locked { Store.table("mineFavorites").filter { it["uid"] == me.id }.map { it["type"] } } })
    }

    /** PF-14: my works: a post edited, taken down, put back and deleted; my AI role listed. */
    @Test
    fun myWorksPostsAndRoles() {
        val me = login("小红")
        val id = me.call("POST", "/circle/posts", mapOf("content" to "第一条动态")).jsonObject["id"]!!.jsonPrimitive.content
        me.call("POST", "/ai/role/create", mapOf("name" to "小助手", "persona" to "温柔"))
        fun post() = runBlocking { Store.locked { HashMap(Store.table("posts").single { it["id"] == id }) } }
        tap("我的")
        tap("我的作品")
        tap("⋯")
        tap("编辑")
        type("第一条动态", "改过的动态")
        tap("保存")
        toast("已重新发布")
        assertEquals("改过的动态", post()["content"])
        tap("⋯")
        tap("下架")
        tapLast("下架")
        toast("已下架，可随时重新上架")
        waitText("已下架")
        assertEquals(1, post()["offline_status"])
        tap("⋯")
        tap("重新上架")
        toast("已上架")
        assertEquals(0, post()["offline_status"])
        tap("⋯")
        tap("删除")
        tapLast("确定")
        waitText("还没有发布动态")
        assertEquals(true, post()["deleted"])
        tap("角色")
        waitText("小助手")
    }

    /** PF-15: a post I viewed counts in 观看 and shows in the history; clearing empties both. */
    @Test
    fun viewHistoryAndClear() {
        val me = login("小红")
        val other = makeUser("小绿")
        val id = other.call("POST", "/circle/posts", mapOf("content" to "路边的花")).jsonObject["id"]!!.jsonPrimitive.content
        me.call("POST", "/circle/posts/$id/view")
        tap("我的")
        waitUntil("one view counted") { texts().dropWhile { it != "粉丝" }.drop(1).take(4) == listOf("0", "收藏", "1", "观看") }
        tap("观看")
        waitText("路边的花")
        tap("清空")
        tapLast("清空")
        toast("已清空观看记录")
        waitText("暂无观看记录")
        assertEquals(0, runBlocking { Store.locked { Store.table("views").count { it["uid"] == me.id } } })
    }

    /** PF-16: 我的帖子 lists the posts I published. */
    @Test
    fun myPostsList() {
        val me = login("小红")
        me.call("POST", "/circle/posts", mapOf("content" to "你好世界"))
        tap("我的")
        scrollTap("我的帖子")
        waitText("你好世界")
    }

    /** PF-17: a month of VIP paid from the wallet balance: the money leaves, the membership runs. */
    @Test
    fun buyVipWithBalance() {
        val me = login("小红")
        topUp(me, 5000)
        tap("我的")
        tap("会员中心")
        tap("立即开通")
        pump(1000)
        tap("钱包余额")
        // The agreement link sits beside the box; with the test's narrow glyphs its touch target covers the box: tap the row's far end.
        node(hasClickAction() and hasContentDescription("未勾选"), unmerged = false).performTouchInput { click(centerRight - Offset(30f, 0f)) }
        pump(300)
        tap("余额支付")
        waitText("开通成功")
        val u = user(me)
        assert((u["vipExpireAt"] as Long) > System.currentTimeMillis() + 29L * 86_400_000)
        assertEquals(2000L, u["balance"])
        tap("完成")
        waitText("VIP2")
    }

    /** PF-18: a pretty number bought from the wallet balance becomes my ID. */
    @Test
    fun buyPrettyNumber() {
        val me = login("小红")
        topUp(me, 20000)
        tap("我的")
        tap("靓号商城")
        waitText("123456")
        tap("123456")
        tapInDialog("立即购买")
        toast("购买成功！靓号 123456 已绑定")
        waitUntil("the number gone from the mall") { "123456" !in texts() }
        val u = user(me)
        assertEquals(listOf("123456", true, 7700L), listOf(u["userNo"], u["isPrettyNumber"], u["balance"]))
        back()
        tap("消息")
        tap("我的")
        waitText("ID: 123456")
    }

    /** PF-11: name, ID number and both sides of the card; the face check passes and the fee, once paid, makes it count; then revoked. */
    @Test
    fun realNameVerifyThenRevoke() {
        val me = login("小红")
        addPhoto(); addPhoto()
        tap("我的")
        tap("实名认证")
        type("请输入身份证上的真实姓名", "王小红")
        type("请输入 18 位身份证号", "11010519491231002X")
        tap("+ 上传")
        pickPhotos(1, "选择")
        waitUntil("the front picked") { texts().count { it == "+ 上传" } == 1 }
        tap("+ 上传")
        pickPhotos(1, "选择")
        tap("提交认证")
        waitText("正在准备人脸认证…")
        // The collection page reports the terminal's meta info through the app's bridge (the face SDK's edge).
        val meta = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<WebView>().first()
        (shadowOf(meta).getJavascriptInterface("_paopaoBridge") as NativeBridgeJsInterface).callNative("faceMetaInfo", """{"metaInfo":"{\"apdid\":\"t\"}"}""", "1")
        waitText("关闭")
        // The H5 face page, done, goes to its result page.
        val face = views(compose.activity.window.decorView).filterIsInstance<WebView>().last()
        shadowOf(face).webViewClient.shouldOverrideUrlLoading(face, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://face.example/h5/face-result")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        tap("微信")
        val order = runBlocking { Store.locked { Store.table("orders").lastOrNull { it["uid"] == me.id && it["kind"] == "realname" } } }
            ?: error("no real-name order")
        server.markPaid(order["merchant_order_no"].toString())
        toast("支付成功，实名认证已生效")
        assertEquals(listOf("王小红", "11010519491231002X"), user(me).let { listOf(it["name"], it["idCard"]) })
        tap("注销实名")
        tap("确认注销")
        toast("实名已注销")
        assertEquals(3, runBlocking { Store.locked { Store.table("realname").last { it["user_id"] == me.id }["status"] } })
    }

    /** PF-19: a language picked is kept for the next start; the algorithm filing shows its number. */
    @Test
    fun languageAndAlgorithmFiling() {
        login("小红")
        tap("我的")
        scrollTap("语言")
        tap("English")
        toast("语言已切换为English，重启应用后生效")
        assertEquals("en", com.telravo.app.core.storage.SettingsManager.get("app_language", "zh"))
        back()
        scrollTap("算法备案")
        waitText("备案编号：")
    }

    // ── helpers ──

    private fun views(root: android.view.View): Sequence<android.view.View> =
        generateSequence(listOf(root)) { l -> l.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.ifEmpty { null } }.flatten()

    /**
     * Taps [text] in the open dialog as a finger would, without waiting for Compose to idle: under
     * Robolectric a dialog focuses its first labelled text field, whose layout then never settles.
     */
    private fun tapInDialog(text: String) {
        pump(300)
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        val owner = views(decor).filterIsInstance<ViewRootForTest>().first()
        val at = owner.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { owner.view.dispatchTouchEvent(MotionEvent.obtain(t, t, it, at.x, at.y, 0)) }
        pump(300)
    }

    /** [cents] into [me]'s balance: a top-up order, paid by the payment provider's callback. */
    private fun topUp(me: TestUser, cents: Long) {
        val o = me.call("POST", "/wallet/balance_recharge/orders", mapOf("custom_amount_cents" to cents, "pay_method" to "alipay_app"))
        server.markPaid(o.jsonObject["merchant_order_no"]!!.jsonPrimitive.content)
    }

    /** Taps [pwd] on the pay password sheet's keypad. */
    private fun enterPayPassword(pwd: String) {
        waitText("忘记密码？")
        pwd.forEach { tapLast(it.toString()) }
    }

    /** [from] sends [text] to [to] through the server's IM part, as [from]'s OpenIM client would. */
    private fun imSend(from: TestUser, to: TestUser, text: String) {
        val imToken = from.call("GET", "/auth/imToken").jsonObject["token"]!!.jsonPrimitive.content
        val conn = java.net.URI("http://127.0.0.1:$port/im/msg/send").toURL().openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"; conn.doOutput = true
        conn.setRequestProperty("token", imToken)
        conn.outputStream.use { it.write(com.google.gson.Gson().toJson(mapOf("recvID" to to.id, "groupID" to "", "message" to mapOf(
            "clientMsgID" to Store.newToken(), "contentType" to 101, "createTime" to System.currentTimeMillis(),
            "senderPlatformID" to 2, "textElem" to mapOf("content" to text)))).toByteArray()) }
        check(conn.inputStream.use { it.readBytes().decodeToString() }.contains("\"errCode\":0"))
    }

    private fun openSecurity() {
        tap("我的")
        node(hasContentDescription("设置")).performClick()
        tap("账号安全")
    }

    /** Taps the last thing on the screen that shows [text] (a button below a heading of the same words). */
    private fun tapLast(text: String) {
        waitText(text)
        compose.onAllNodes(hasText(text)).let { it[it.fetchSemanticsNodes().indexOfLast { n -> n.boundsInRoot.width > 0f }] }.performClick()
        pump(300)
    }

    /** Scrolls the list on the shown screen that holds [text] until it shows, then taps it. */
    private fun scrollTap(text: String) {
        val all = compose.onAllNodes(hasText(text))
        fun inShownList(n: SemanticsNode) = generateSequence(n) { it.parent }
            .firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { it.boundsInRoot.width > 0f } == true
        waitUntil("\"$text\" in a list") { all.fetchSemanticsNodes().any(::inShownList) }
        // The scroll is animated: let the clock run while it moves.
        compose.mainClock.autoAdvance = true
        try { all[all.fetchSemanticsNodes().indexOfFirst(::inShownList)].performScrollTo() } finally { compose.mainClock.autoAdvance = false }
        tap(text)
    }

    /** The switch on the row titled [title]. */
    private fun switchBeside(title: String): SemanticsNodeInteraction {
        waitText(title)
        val at = node(hasText(title)).fetchSemanticsNode().boundsInRoot
        val all = compose.onAllNodes(isToggleable())
        val i = all.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.width > 0f }
            .minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - at.center.y) }.index
        return all[i]
    }

    private fun user(me: TestUser): Map<String, Any?> = runBlocking { Store.locked { HashMap(Store.users[me.id]!!) } }

    private fun toast(text: String) = waitUntil("toast \"$text\" (toasts: ${ShadowToast.shownToastCount()} ${ShadowToast.getTextOfLatestToast()})") { ShadowToast.showedToast(text) }

    /** Taps the empty spot [dy] pixels above the text [text] (a header or backdrop without a label). */
    private fun tapAbove(text: String, dy: Float) {
        val at = node(hasText(text)).fetchSemanticsNode().boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(at.center.x, at.top - dy)) }
        pump(300)
    }

    /** In the open picker: taps the first photo beside the 拍摄 cell, then [confirm] in its preview. */
    private fun pickFirstPhoto(confirm: String) {
        waitText("拍摄")
        val roots = compose.onAllNodes(isRoot())
        val top = roots.fetchSemanticsNodes().size - 1
        val cell = node(hasText("拍摄")).fetchSemanticsNode().boundsInRoot
        val width = roots[top].fetchSemanticsNode().size.width / 4f
        roots[top].performTouchInput { click(Offset(cell.center.x + width, cell.center.y)) }
        waitUntil("the preview") { texts().count { it == confirm } > 1 }
        tapLast(confirm)
    }
}
