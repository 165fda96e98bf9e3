/*
 * Keeps a context for saving images. context prefers the application context, falls back to the
 * weakly held activity, and is null until bindActivity runs.
 */
package com.telravo.app.features.chat.preview

import android.content.Context
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference

object SaveImageService {
    private var activityRef: WeakReference<ComponentActivity>? = null
    private var appContext: Context? = null

    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
        appContext = activity.applicationContext
    }

    val context: Context?
        get() = appContext ?: activityRef?.get()
}
