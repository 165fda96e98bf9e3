package com.telravo.app.core.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.filterIsInstance

@Composable
inline fun <reified T : AppEvent> OnAppEvent(
    crossinline action: (T) -> Unit
) {
    // Keyed on Unit, so collection starts once and keeps the first action; it stops when this
    // leaves composition.
    LaunchedEffect(Unit) {
        AppEventBus.events
            .filterIsInstance<T>()
            .collect { action(it) }
    }
}

@Composable
fun listenAppEvents(
    onEvent: (AppEvent) -> Unit
) {
    LaunchedEffect(Unit) {
        AppEventBus.events.collect { onEvent(it) }
    }
}

@Composable
inline fun <reified T : AppEvent> collectAppEventAsState(): State<T?> {
    // The state holds null until a T event arrives.
    val state = AppEventBus.events
        .filterIsInstance<T>()
        .collectAsState(null)
    // The first state instance is kept across recompositions
    return remember { state }
}
