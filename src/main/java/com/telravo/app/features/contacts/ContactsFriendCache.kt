/*
 * Keeps one in-memory contact list snapshot, shared across the process.
 */
package com.telravo.app.features.contacts

object ContactsFriendCache {
    /**
     * Volatile so another thread sees a set or clear; get returns null until set.
     */
    @Volatile
    private var snapshot: List<ContactItemUI>? = null

    fun get(): List<ContactItemUI>? = snapshot

    fun set(list: List<ContactItemUI>) {
        snapshot = list
    }

    fun clear() {
        snapshot = null
    }
}
