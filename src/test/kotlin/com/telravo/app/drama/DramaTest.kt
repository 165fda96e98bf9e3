package com.telravo.app.drama

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.bytedance.sdk.djx.DJXEmptyDrawFragment
import com.telravo.app.AppTest
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * Short-drama jobs (DR-xx) under 发现 → 短剧, with the operator's drama switch on. The drama
 * catalogue and player are the SDK stand-in's: it lists no drama, so each job runs as far as the
 * app's own screens go with an empty catalogue.
 */
class DramaTest : AppTest() {
    override val systemSettings: Map<String, Any?> = mapOf("drama_switch" to true)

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
