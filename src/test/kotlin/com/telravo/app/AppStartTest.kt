package com.telravo.app

import org.junit.Test

/** The start job: splash, system settings from the backend, then the home tabs for a guest. */
class AppStartTest : AppTest() {
    @Test
    fun guestReachesHomeTabs() {
        startAsGuest()
        listOf("消息", "好友", "发现", "我的").forEach { waitText(it) }
        waitText("登录 / 注册")
    }
}
