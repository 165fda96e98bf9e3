// Stand-in for Huawei HMS instance ids (com.huawei.hms, not served): no HMS Core is reached, so
// no token is issued.
package com.huawei.hms.aaid

import android.content.Context

class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String? = null

    fun deleteToken(appId: String, scope: String) {}

    companion object {
        private val instance = HmsInstanceId()
        @JvmStatic fun getInstance(context: Context): HmsInstanceId = instance
    }
}
