/*
 * Saves the application Context in onCreate; reading appContext before then throws
 * UninitializedPropertyAccessException.
 */
package com.telravo.app

import android.app.Application
import android.content.Context

/** 应用入口：保存应用级 Context，供无 Context 处弹 Toast 等使用。 */
class LingApp : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
    }

    companion object {
        lateinit var appContext: Context
            private set
    }
}
