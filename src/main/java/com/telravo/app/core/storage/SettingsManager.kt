/*
 * Wraps a single process-wide Settings store behind typed put and get helpers plus a shared set of
 * key names. init must run before any other member is used, because every read and write goes
 * through the settings getter, which throws IllegalStateException while storage is still null.
 * Calling init again replaces the delegate for all later calls.
 */
package com.telravo.app.core.storage

import com.russhwolf.settings.Settings

object SettingsManager {

    private var storage: Settings? = null

    fun init(delegate: Settings) {
        storage = delegate
    }

    /**
     * Fails loudly at the first access if init has not run, instead of returning a usable store.
     */
    val settings: Settings
        get() = storage ?: error("SettingsManager not initialized. Call init() first.")

    fun put(key: String, value: String) {
        settings.putString(key, value)
    }

    fun put(key: String, value: Int) {
        settings.putInt(key, value)
    }

    fun put(key: String, value: Long) {
        settings.putLong(key, value)
    }

    fun put(key: String, value: Float) {
        settings.putFloat(key, value)
    }

    /** 同 [put] */
    fun set(key: String, value: Boolean) = put(key, value)

    fun put(key: String, value: Boolean) {
        settings.putBoolean(key, value)
    }

    /**
     * The static type of default picks the overload, e.g. get(KEY_TEEN_MODE, false) routes to
     * getBoolean; because every overload has a default, a bare get(key) is ambiguous and will not
     * compile.
     */
    fun get(key: String, default: String = ""): String {
        return settings.getString(key, default)
    }

    fun get(key: String, default: Int = 0): Int {
        return settings.getInt(key, default)
    }

    fun get(key: String, default: Long = 0L): Long {
        return settings.getLong(key, default)
    }

    fun get(key: String, default: Float = 0f): Float {
        return settings.getFloat(key, default)
    }

    fun get(key: String, default: Boolean = false): Boolean {
        return settings.getBoolean(key, default)
    }

    fun remove(key: String) {
        settings.remove(key)
    }

    /**
     * Removes every entry in the delegate, including the login token and pending-payment flags
     * named in Keys.
     */
    fun clear() {
        settings.clear()
    }

    /**
     * These strings are the stored identifiers, so changing one leaves data written under the old
     * name unreachable.
     */
    object Keys {
        const val TOKEN = "auth_token"
        const val USER_ID = "user_id"
        const val USER_NAME = "user_name"
        const val SHOP_TOKEN = "auth_shop_token"
        const val IS_LOGGED_IN = "is_logged_in"
        const val LAST_SYNC_TIME = "last_sync_time"
        const val GROUP_EXPANSION_PAY_PENDING = "group_expansion_pay_pending"
        const val GROUP_EXPANSION_PAY_GROUP_ID = "group_expansion_pay_group_id"
        const val RECHARGE_PAY_PENDING = "recharge_pay_pending"
        const val VIP_RECHARGE_PAY_PENDING = "vip_recharge_pay_pending"
        const val GROUPBUY_PROVIDER_AGREEMENT_AGREED = "merchant_agreement_agreed_provider"
        const val GROUPBUY_MERCHANT_AGREEMENT_AGREED = "merchant_agreement_agreed_groupbuy"
        const val SHOP_MERCHANT_AGREEMENT_AGREED = "merchant_agreement_agreed_shop"
        const val WALLET_RECHARGE_AGREEMENT_READ = "wallet_recharge_agreement_read"
    }
}
