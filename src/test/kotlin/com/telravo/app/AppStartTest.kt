package com.telravo.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.telravo.stub.StubServer
import org.jetbrains.compose.resources.AndroidContextProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start job: splash, system settings from the backend, then the home tabs for a guest. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0)
    val backend = object : ExternalResource() {
        lateinit var server: StubServer
        override fun before() {
            server = StubServer.start()
            Robolectric.setupContentProvider(
                AndroidContextProvider::class.java, "com.telravo.app.resources.AndroidContextProvider"
            )
        }
        override fun after() = server.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun guestReachesHomeTabs() {
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        listOf("消息", "好友", "发现", "我的").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        assertTrue(compose.onAllNodesWithText("登录 / 注册").fetchSemanticsNodes().isNotEmpty())
    }
}
