/*
 * Slides a panel down from above a content area in response to three inputs: direct drags on the
 * panel, nested scrolls from the content once it sits at its top, and changes to the external
 * isOpen flag. All three write one shared offset, dragPx, which runs from 0 (closed) to the panel
 * height in pixels (open) and positions both the panel and the content. The open flag is tracked
 * separately in openState. The settle helpers flip that flag and notify the caller, and rebound
 * then springs the offset to the matching end. A shared Gesture object lets any new input cancel a
 * running spring, and it tells the fling handler whether nested scroll moved the panel.
 */
package com.telravo.app.core.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Wraps [content] with a stacked [panel] that slides down over it when pulled. Every fling is decided
 * on final position and velocity; [openThreshold] sets how far the panel must be pulled to latch open;
 * and a snap resolves the open state **immediately** (via [onOpenChange]) while the animation only
 * handles the visuals.
 */
@Composable
fun PullDownPanelHost(
    isOpen: Boolean,
    onOpenChange: (Boolean) -> Unit,
    panelHeight: Dp,
    /** Drag past this to latch open; below it the panel snaps back closed. Defaults to half. */
    openThreshold: Dp = panelHeight / 2,
    isAtTop: () -> Boolean,
    modifier: Modifier = Modifier,
    panel: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val panelPx = with(density) { panelHeight.toPx() }
    val thresholdPx = with(density) { openThreshold.toPx() }
    // Seeded from the first isOpen, so a panel that starts open is fully shown without animating.
    val dragPx = remember { mutableFloatStateOf(if (isOpen) panelPx else 0f) }
    // Local copy of the open flag, compared with isOpen so that changes this host reported itself
    // are not animated a second time.
    val openState = remember { mutableStateOf(isOpen) }
    val gesture = remember { Gesture() }
    val scope = rememberCoroutineScope()
    // Read through State so the remembered connection and drag callbacks always call the latest
    // lambdas.
    val isAtTopState = rememberUpdatedState(isAtTop)
    val onOpenChangeState = rememberUpdatedState(onOpenChange)

    // Only react to the externally-owned open flag; onOpenChange is read through its updated state
    // rather than being a key.
    LaunchedEffect(isOpen, panelPx) {
        // Returns early when the parent is only echoing a value the settle helpers already set.
        if (isOpen == openState.value) return@LaunchedEffect
        openState.value = isOpen
        // Zero velocity, so an external change starts the spring from rest.
        rebound(gesture, scope, dragPx, if (isOpen) panelPx else 0f, 0f)
    }

    // Rebuilt when the pixel sizes change, since both are captured by value.
    val nestedScroll = remember(panelPx, thresholdPx) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only finger scrolls move the panel, so scroll deltas from a fling running in the
                // content are left alone.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                if (dy >= 0f) return Offset.Zero
                val offset = dragPx.floatValue
                if (offset <= 0f) return Offset.Zero
                // An upward scroll closes the panel before the content scrolls, but only while the
                // panel is partly shown and the content is at its top.
                if (!isAtTopState.value()) return Offset.Zero
                gesture.handled = true
                gesture.job?.cancel()
                // Because dy is negative, max takes the smaller step. With offset 100, a dy of -30
                // is taken whole and leaves 70. A dy of -150 takes only -100, closes the panel and
                // passes -50 on to the content.
                val consumed = max(dy, -offset)
                dragPx.floatValue = offset + consumed
                if (dragPx.floatValue <= 0f) settleClosed(openState, onOpenChangeState)
                return Offset(0f, consumed)
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                val dy = available.y
                // A downward scroll left over after the content can scroll no further opens the
                // panel.
                if (dy <= 0f) return Offset.Zero
                if (!isAtTopState.value()) return Offset.Zero
                val offset = dragPx.floatValue
                if (offset >= panelPx) return Offset.Zero
                gesture.handled = true
                gesture.job?.cancel()
                // With a 300 px panel sitting at 250, a delta of 80 accepts 50, which reaches 300
                // and reports open. The other 30 stays unconsumed.
                val accepted = min(dy, panelPx - offset)
                dragPx.floatValue = offset + accepted
                if (dragPx.floatValue >= panelPx) settleOpen(openState, onOpenChangeState)
                return Offset(0f, accepted)
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // Clearing handled here lets the next gesture start fresh, and flings that moved
                // only the content pass through untouched.
                val dragged = gesture.handled
                gesture.handled = false
                if (!dragged) return Velocity.Zero
                // A fast upward fling closes and a fast downward fling opens regardless of position;
                // otherwise the panel latches open once pulled past the threshold.
                val open = dragPx.floatValue > 0f && available.y >= -CLOSE_VELOCITY &&
                    (dragPx.floatValue >= panelPx || dragPx.floatValue > thresholdPx || available.y > OPEN_VELOCITY)
                // With a 300 px panel and the default 150 px threshold, a release at 100 px moving
                // down at 900 opens. A release at 200 px moving up at 700 closes. At 0 px the
                // panel stays closed at any speed.
                if (open) settleOpen(openState, onOpenChangeState) else settleClosed(openState, onOpenChangeState)
                rebound(gesture, scope, dragPx, if (open) panelPx else 0f, available.y)
                // Returning all of the velocity consumes the fling, so the content does not also
                // fling after the panel has moved.
                return available
            }

            /**
             * The default implementation consumes nothing.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity = super.onPostFling(consumed, available)
        }
    }

    val dragState = rememberDraggableState { delta ->
        gesture.job?.cancel()
        // A drag on the panel stops any running spring so the finger takes over, and the offset is
        // clamped to the open range.
        dragPx.floatValue = (dragPx.floatValue + delta).coerceIn(0f, panelPx)
        // Reaching 0 reports closed at once. Reaching full height is decided only on release.
        if (dragPx.floatValue <= 0f) settleClosed(openState, onOpenChangeState)
    }

    // Clipping hides the panel while it lies above the host's top edge.
    Box(modifier = modifier.clipToBounds()) {
        // The panel is offset by dragPx minus its height: at 0 it sits wholly above the top, and
        // at full height it rests against the top. On release it latches open only when at or past
        // the threshold and not moving up faster than CLOSE_VELOCITY, so a fast downward release
        // below the threshold still closes it.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, (dragPx.floatValue - panelPx).roundToInt()) }
                .fillMaxWidth()
                .height(panelHeight)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Vertical,
                    onDragStopped = { velocity ->
                        val open = dragPx.floatValue > 0f &&
                            (velocity >= -CLOSE_VELOCITY && dragPx.floatValue >= thresholdPx)
                        if (open) settleOpen(openState, onOpenChangeState) else settleClosed(openState, onOpenChangeState)
                        rebound(gesture, scope, dragPx, if (open) panelPx else 0f, velocity)
                    },
                ),
        ) { panel() }

        // The content moves down by the same offset, so it stays just below the panel's bottom
        // edge. Its scrollable children report their scrolls to the connection.
        Box(
            modifier = Modifier
                .offset { IntOffset(0, dragPx.floatValue.roundToInt()) }
                .fillMaxSize()
                .nestedScroll(nestedScroll),
        ) { content() }
    }
}

// Animate drag to an extreme after the open/close semantic decision (state already resolved by the
// settle* helpers / externally, NOT here). Velocity-aware so the snap keeps the fling momentum.
private fun rebound(
    gesture: Gesture,
    scope: CoroutineScope,
    dragPx: MutableFloatState,
    target: Float,
    velocity: Float,
) {
    // Cancelling first keeps a single animation writing dragPx. The stored job also lets drags and
    // scrolls cancel it.
    gesture.job?.cancel()
    gesture.job = scope.launch {
        // Each frame writes its value to dragPx, which both offset lambdas read to place the panel
        // and the content.
        animate(
            initialValue = dragPx.floatValue,
            targetValue = target,
            initialVelocity = velocity,
            animationSpec = spring(dampingRatio = 1f, stiffness = 400f),
        ) { value, _ -> dragPx.floatValue = value }
    }
}

private fun settleOpen(openState: MutableState<Boolean>, onOpenChange: State<(Boolean) -> Unit>) {
    // The guard turns repeat calls within one gesture into no-ops, so onOpenChange fires only on a
    // real change. The flag is set before the callback so that an echoed isOpen already matches.
    if (openState.value) return
    openState.value = true
    onOpenChange.value(true)
}

private fun settleClosed(openState: MutableState<Boolean>, onOpenChange: State<(Boolean) -> Unit>) {
    if (!openState.value) return
    openState.value = false
    onOpenChange.value(false)
}

// Gesture bookkeeping: the running rebound animation and whether nested scroll consumed the current drag.
private class Gesture {
    /**
     * The running rebound spring, cancelled by any new drag, scroll or rebound.
     */
    var job: Job? = null
    /**
     * Set when nested scroll moves the panel; read and cleared in onPreFling.
     */
    var handled: Boolean = false
}

/**
 * Fling speeds in pixels per second, compared with nested-scroll and draggable release velocities,
 * where upward speeds are negative.
 */
private const val CLOSE_VELOCITY = 600f
private const val OPEN_VELOCITY = 800f
