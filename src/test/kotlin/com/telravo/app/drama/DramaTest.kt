package com.telravo.app.drama

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.bytedance.sdk.djx.DJXEmptyDrawFragment
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.DJXSdkConfig
import androidx.test.core.app.ApplicationProvider
import com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity
import com.bytedance.sdk.djx.model.DJXDrama
import com.telravo.app.AppTest
import com.telravo.app.features.drama.DramaSharePickerActivity
import com.telravo.stub.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Short-drama jobs (DR-xx) under 发现 → 短剧, with the operator's drama switch on. The drama
 * catalogue and player are the SDK stand-in's: its catalogue (DJXSdk.dramas) is empty unless a
 * test puts a drama there, as the drama service would list it.
 */
class DramaTest : AppTest() {
    override val systemSettings: Map<String, Any?> = mapOf("drama_switch" to true)

    /** The SDK keeps its catalogue, history and the app context it was started with for the process; each test gets its own. */
    @Before fun freshSdk() {
        DJXSdk.dramas.clear(); DJXSdk.history.clear()
        DJXSdk.init(ApplicationProvider.getApplicationContext(), "SDK_Setting.json", DJXSdkConfig.Builder().build())
    }

    private fun drama(title: String, total: Int) = DJXDrama().apply { id = 71; this.title = title; this.total = total }.also { DJXSdk.dramas += it }

    /** 发现 → 搜索 → 短剧: the result for [title] is tapped and the SDK's player page, started by the app, opens. */
    private fun searchAndPlay(title: String): Activity {
        tap("发现")
        node(hasContentDescription("搜索")).performClick()
        type("搜索动态、语聊、短剧、团购、商品", title)
        tap("搜索")
        tap("短剧")
        pump(1000) // the pager slides to the 短剧 page; a tap while it moves only stops it
        tap(title, last = true)
        return launched(DJXDramaDetailActivity::class.java)
    }

    /** The activity the app asked the system to start, started as the system would. */
    private fun <A : Activity> launched(type: Class<A>): A {
        val intent = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(texts().toString(), type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { pump(300) }
    }

    private fun viewTexts(a: Activity): List<String> {
        fun walk(v: View): List<String> = ((v as? TextView)?.text?.toString()?.let { listOf(it) } ?: emptyList()) +
            ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(a.window.decorView)
    }

    /** DR-03: a search result opens the player at episode 1, a free one: it plays and the drama goes into the watch history. */
    @Test
    fun playDrama() {
        drama("霸道总裁爱上我", 20)
        login()
        val player = searchAndPlay("霸道总裁爱上我")
        assertTrue(viewTexts(player).toString(), "《霸道总裁爱上我》第1集" in viewTexts(player))
        assertEquals(listOf(71L to 1), DJXSdk.history.map { it.id to it.index })
    }

    /** DR-03: 追剧 resumes at the episode last watched; past the free ones it stays locked, and one ad would open no more than is left. */
    @Test
    fun lockedEpisode() {
        DJXSdk.history += drama("霸道总裁爱上我", 12).apply { index = 12 }
        login()
        tap("发现")
        tap("短剧")
        tap("追剧")
        tap("霸道总裁爱上我")
        val player = launched(DJXDramaDetailActivity::class.java)
        assertTrue(viewTexts(player).toString(), "第12集未解锁，看广告可解锁1集" in viewTexts(player))
    }

    /** DR-06: the player's 分享 opens the chat picker; the friend picked gets the drama card on the server. */
    @Test
    fun shareDramaToFriend() {
        drama("霸道总裁爱上我", 20)
        val friend = makeUser("阿花")
        val me = login()
        befriend(me, friend)
        val player = searchAndPlay("霸道总裁爱上我")
        val share = ArrayList<View>().also { player.window.decorView.findViewsWithText(it, "分享《霸道总裁爱上我》", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        share.single().performClick()
        launched(DramaSharePickerActivity::class.java)
        waitText("选择会话")
        tap("阿花")
        waitText("已发送给 阿花")
        val sent = runBlocking { Store.locked { Store.table("imMsgs").filter { it["sendID"] == me.id }.toString() } }
        assertTrue(sent, sent.contains("DRAMA_SHARE") && sent.contains("霸道总裁爱上我"))
    }

    private fun openDramaTab() {
        login()
        tap("发现")
        tap("短剧")
        waitText("精选榜")
    }

    /** DR-01: 短剧 → 推荐 mounts the SDK's swipe feed in the page. */
    @Test
    fun recommendFeed() {
        openDramaTab()
        waitUntil("the SDK feed mounted") {
            compose.activity.supportFragmentManager.fragments.any { it is DJXEmptyDrawFragment && it.isAdded }
        }
        assertFalse(shows("短剧暂不可用"))
    }

    /** DR-02: 精选榜 and 剧场 (its categories start at 全部) open; the stand-in ranks no drama. */
    @Test
    fun rankingAndTheater() {
        openDramaTab()
        tap("精选榜")
        tap("剧场")
        waitText("全部")
        assertFalse(shows("短剧暂不可用"))
    }

    /** DR-04: 追剧 shows watch history and favourites; with nothing watched there is nothing to clear. */
    @Test
    fun watchHistory() {
        openDramaTab()
        tap("追剧")
        waitText("观看历史")
        tap("我的收藏")
        tap("观看历史")
        assertFalse(shows("清空"))
    }

    /** DR-05: 发现 → 搜索 → 短剧 searches the catalogue; the stand-in finds nothing for the word. */
    @Test
    fun searchDramas() {
        login()
        tap("发现")
        node(hasContentDescription("搜索")).performClick()
        type("搜索动态、语聊、短剧、团购、商品", "霸道总裁")
        tap("搜索")
        tap("短剧")
        waitText("没有找到「霸道总裁」相关结果")
    }
}
