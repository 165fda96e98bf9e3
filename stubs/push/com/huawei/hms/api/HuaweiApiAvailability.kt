// Stand-in for Huawei HMS availability (com.huawei.hms, not served): answers 0 (available), so
// the app goes on to ask for a token, which the stand-in never issues.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
    fun isHuaweiMobileServicesAvailable(context: Context): Int = 0

    companion object {
        private val instance = HuaweiApiAvailability()
        @JvmStatic fun getInstance(): HuaweiApiAvailability = instance
    }
}
