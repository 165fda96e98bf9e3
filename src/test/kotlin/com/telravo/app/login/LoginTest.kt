package com.telravo.app.login

import com.telravo.app.AppTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Launch, account and login jobs (LG-xx), each walked from the start as a user would. */
class LoginTest : AppTest() {
    /** LG-05 and LG-07: register with phone and code, complete the profile, land on home. */
    @Test
    fun registerByPhoneThenCompleteProfile() {
        val me = registerThroughScreens(nickname = "小明")
        val info = me.call("GET", "/mine/getInfo").jsonObject
        assertEquals("小明", info["nickname"]!!.jsonPrimitive.content)
        assertEquals("true", info["profileCompleted"]!!.jsonPrimitive.content)
        tap("我的")
        waitText("小明")
    }

    /** LG-02: log in with account and password. */
    @Test
    fun loginWithPassword() {
        login("老王")
        tap("我的")
        waitText("老王")
    }
}
