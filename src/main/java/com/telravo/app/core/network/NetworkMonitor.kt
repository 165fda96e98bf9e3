/*
 * Publishes whether the default network has internet capability as a StateFlow that stays null
 * until start runs its first check. init must store a context before start; otherwise start
 * silently does nothing. start registers one system callback that keeps the flow current, and stop
 * unregisters it, after which the flow keeps its last value.
 */
package com.telravo.app.core.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkMonitor {

    private val _isAvailable = MutableStateFlow<Boolean?>(null)
    /**
     * Without this, the property getter would compile to isAvailable(), clashing with the function
     * below on the JVM.
     */
    @get:JvmName("isAvailableFlow")
    val isAvailable: StateFlow<Boolean?> = _isAvailable.asStateFlow()

    /** 函数形式的 [isAvailable] */
    fun isAvailable(): StateFlow<Boolean?> = isAvailable

    private var appContext: Context? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun init(context: Any?) {
        // The first Context stored wins. A non-Context argument leaves it unset, so a later call
        // can still set it.
        if (appContext == null) {
            appContext = (context as? Context)?.applicationContext
        }
    }

    fun start() {
        // Prevents registering a second callback.
        if (callback != null) return
        val ctx = appContext ?: return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        // Seeded before registering, so collectors get a value before any callback fires.
        _isAvailable.value = isNetworkAvailable(cm)

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                _isAvailable.value = true
            }

            override fun onLost(network: Network) {
                // Another network may still be up, so this rechecks the active one instead of
                // setting false.
                _isAvailable.value = isNetworkAvailable(cm)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                _isAvailable.value = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }

        val result = runCatching { cm.registerDefaultNetworkCallback(cb) }
        // On failure, callback stays null, so a later start can retry.
        if (result.isSuccess) {
            callback = cb
        }
    }

    fun stop() {
        val cb = callback ?: return
        // Cleared first so start can register again even if unregistering fails or the context is
        // gone.
        callback = null
        val ctx = appContext ?: return
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        runCatching { cm.unregisterNetworkCallback(cb) }
    }

    private fun isNetworkAvailable(cm: ConnectivityManager): Boolean {
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
