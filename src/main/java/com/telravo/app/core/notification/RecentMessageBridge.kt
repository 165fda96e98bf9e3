/*
 * Keeps a bounded in-memory list of message IDs with their arrival times, so callers can ask
 * whether an ID arrived within the last eight seconds. Both entry points run inside the same mutex
 * section and prune expired entries first.
 */
package com.telravo.app.core.notification

import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.sync.Mutex

/**
 * Remembers recently received message IDs for a short time window.
 */
object RecentMessageBridge {
    private const val TTL_MS = 8_000L
    private const val MAX_ENTRIES = 200

    private val mutex = Mutex()
    private val recent = mutableListOf<Entry>()

    fun noteReceived(clientMsgID: String) {
        if (clientMsgID.isBlank()) return
        synchronizedSection {
            prune()
            recent += Entry(id = clientMsgID, at = currentTimeMillis())
            // Entries are appended in time order, so removing index 0 drops the oldest. Duplicate
            // IDs are kept as separate entries and count toward the 200 cap.
            if (recent.size > MAX_ENTRIES) {
                recent.removeAt(0)
            }
        }
    }

    fun wasReceivedRecently(clientMsgID: String): Boolean {
        if (clientMsgID.isBlank()) return false
        synchronizedSection {
            prune()
            return recent.any { it.id == clientMsgID }
        }
    }

    private fun prune() {
        val now = currentTimeMillis()
        // An entry stamped at 1,000 survives at 9,000, where the difference is exactly 8,000, and
        // is removed at 9,001.
        recent.removeAll { now - it.at > TTL_MS }
    }

    // Spins on tryLock so the section can be entered from non-suspending code.
    private inline fun <T> synchronizedSection(block: () -> T): T {
        while (!mutex.tryLock()) {
        }
        try {
            return block()
        } finally {
            mutex.unlock()
        }
    }

    private data class Entry(val id: String, val at: Long)
}
