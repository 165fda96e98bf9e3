package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Boost-tier config. */
@Serializable
data class CircleBoostTier(
    val tier: String = "A",
    @SerialName("amount_yuan") val amountYuan: Double = 0.0,
    val heat: Int = 0,
) {
    /** Rank label per tier (0→基础, 1→进阶, 2→豪华, else "档 N+1"). */
    fun labelFor(rank: Int): String = when (rank) {
        // Uses only rank, never this tier's fields; ranks past 2 are shown one-based, so 3 gives
        // "档 4".
        0 -> "基础"
        1 -> "进阶"
        2 -> "豪华"
        else -> "档 ${rank + 1}"
    }

    /** Amount rendered without a trailing ".0" (5.0 -> "5"). */
    val amountLabel: String
        get() = if (amountYuan % 1.0 == 0.0) amountYuan.toInt().toString() else amountYuan.toString()

    companion object {
        /** Fallback list built from the BoostTier entries. */
        val fallback: List<CircleBoostTier> by lazy {
            // Built once on first access, in BoostTier declaration order.
            BoostTier.entries.map { CircleBoostTier(it.value, it.amountYuan.toDouble(), it.heat) }
        }
    }
}
