/*
 * A single process-wide hot flow of AppEvent values: post and emit publish into it, and the
 * Compose helpers collect from it while their composition is active. Posting never waits on
 * collectors: once 1024 events are queued for a slow collector, the oldest is discarded. Because
 * replay is 0, an event emitted while nobody is subscribed is lost.
 */
package com.telravo.app.core.event

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filterIsInstance

object AppEventBus {

    // replay=0：实时事件不缓存历史，新订阅者只收到之后的新事件。
    private val _events = MutableSharedFlow<AppEvent>(
        replay = 0,
        extraBufferCapacity = 1024,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    /**
     * Can be called from code outside coroutines, such as callbacks; in debug builds it logs
     * selected event types before publishing.
     */
    fun post(event: AppEvent) {
        // 调试模式下记录每个关键事件被 post 到 AppEventBus 的时刻
        if (event is AppEvent.NewMessage) {
            if (AppConfig.App.debug) {
                // Only the first 160 characters of the raw JSON are printed, to keep log lines
                // short.
                println("\ud83d\udfe2 [AppEventBus] 准备投递 NewMessage rawLen=${event.rawJson.length} raw=" + event.rawJson.take(160))
            }
        } else if (event is AppEvent.OfflineNewMessages) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe2 [AppEventBus] 准备投递 OfflineNewMessages rawLen=${event.rawJson.length} raw=" + event.rawJson.take(160))
            }
        } else if (event is AppEvent.ConversationChanged) {
            if (AppConfig.App.debug) {
                println(
                    "\ud83d\udfe2 [AppEventBus] 准备投递 ConversationChanged size=${event.list.size} " +
                        "firstCid=${event.list.firstOrNull()?.conversationID}"
                )
            }
        } else if (event is AppEvent.NewConversation) {
            if (AppConfig.App.debug) {
                println(
                    "\ud83d\udfe2 [AppEventBus] 准备投递 NewConversation size=${event.list.size} " +
                        "firstCid=${event.list.firstOrNull()?.conversationID}"
                )
            }
        } else if (event is AppEvent.TotalUnreadChanged) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe2 [AppEventBus] 准备投递 TotalUnreadChanged count=${event.count}")
            }
        }
        val ok = _events.tryEmit(event)
        if (!ok) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [AppEventBus] tryEmit 失败 event=${event::class.simpleName}")
            }
        } else {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe2 [AppEventBus] tryEmit 成功 event=${event::class.simpleName}")
            }
        }
    }

    /**
     * With DROP_OLDEST this does not wait for slow collectors either, so the only difference from
     * post is that no debug logs are written.
     */
    suspend fun emit(event: AppEvent) {
        _events.emit(event)
    }

    /**
     * 清空 SharedFlow 的 replay 缓存；失败时忽略。
     */
    fun resetReplayCache() {
        // With replay set to 0 there is no cached history, so this has no effect that subscribers
        // can observe.
        runCatching {
            _events.resetReplayCache()
        }
    }
}

@Composable
inline fun <reified T : AppEvent> OnAppEvent(
    crossinline action: (T) -> Unit
) {
    // Keyed on Unit, the collector starts once on entering composition and is cancelled when it
    // leaves, so the action captured first stays in use across recompositions.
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
    // The filtered flow is built only once, so recomposition does not resubscribe; the state is
    // null until a matching event arrives.
    val state = remember { AppEventBus.events.filterIsInstance<T>() }
        .collectAsState(null)
    // The first state instance is kept across recompositions
    return remember { state }
}
