// Stand-in for the Douyin open SDK (com.bytedance.sdk.open, not served), written from the app's
// calls. There is no Douyin app to sign in with: an authorization asks nothing and every callback
// intent answers "not signed in".
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

/** Client key of the app, as registered with the open platform. */
class DouYinOpenConfig(val clientKey: String)

object DouYinOpenApiFactory {
    @Volatile private var config: DouYinOpenConfig? = null

    @JvmStatic
    fun init(config: DouYinOpenConfig): Boolean {
        this.config = config
        return config.clientKey.isNotBlank()
    }

    /** Null until [init] was given a client key, as the entry activity expects. */
    @JvmStatic
    fun create(activity: Activity): DouYinOpenApi? =
        config?.takeIf { it.clientKey.isNotBlank() }?.let { DouYinOpenApi(activity) }
}
