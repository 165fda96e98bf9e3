// Stand-in for the two members of haze-utils 2.0.0 (not served) that haze-android 2.0.0 calls at
// run time: the Bitmask value class of dirty flags, and the node's platform context.
@file:JvmName("PlatformContextKt")
@file:JvmMultifileClass

package dev.chrisbanes.haze

import android.content.Context
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalContext

@JvmInline
value class Bitmask(val value: Int = 0) {
    operator fun plus(flag: Int): Bitmask = Bitmask(value or flag)
    operator fun contains(flag: Int): Boolean = value and flag == flag
    fun any(flags: Int): Boolean = value and flags != 0
}

fun CompositionLocalConsumerModifierNode.requirePlatformContext(): Context = currentValueOf(LocalContext)
