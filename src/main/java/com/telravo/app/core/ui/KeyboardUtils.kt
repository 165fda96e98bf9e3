/*
 * Hides the soft keyboard and clears focus in response to taps, and scrolls focused fields into
 * view. rememberKeyboardDismisser builds one KeyboardDismisser per focus manager, keyboard
 * controller and density, and a coroutine passes each change of its isImeVisible back to it.
 * ImeTapDismissRoot creates an ImeTapGuard from any enclosing guard, provides it through
 * LocalImeTapGuard and puts dismissImeOnTapOutside on a full-size Box. Descendants opt in with
 * registerImeTapRegion, which attaches their layout coordinates to that guard. clearFocusOnTap and
 * scrollIntoViewOnFocus do not use the guard.
 */
package com.telravo.app.core.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

internal val HIDE_ANIMATION_GUARD = 500.milliseconds

@Composable
fun rememberKeyboardDismisser(
    focusManager: FocusManager = LocalFocusManager.current,
): KeyboardDismisser {
    val keyboardController = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // imeInsets is not a remember key because the lambda calls getBottom each time it runs, so a
    // new dismisser is made only when the focus manager, controller or density changes.
    val dismisser = remember(focusManager, keyboardController, density) {
        KeyboardDismisser(
            focusManager = focusManager,
            keyboardController = keyboardController,
            imeBottomPx = { imeInsets.getBottom(density) },
        )
    }
    LaunchedEffect(dismisser) {
        // snapshotFlow emits the first value and then each change, so onImeVisibilityChanged runs
        // once at start and once per transition. Collection restarts whenever a new dismisser is
        // remembered.
        snapshotFlow { dismisser.isImeVisible }.collect { dismisser.onImeVisibilityChanged() }
    }
    return dismisser
}

internal val ImeTapLongPressThreshold = 500.milliseconds

/**
 * The default is null, so registerImeTapRegion returns the modifier unchanged outside any
 * ImeTapDismissRoot.
 */
val LocalImeTapGuard = staticCompositionLocalOf<ImeTapGuard?> { null }

/** [LocalImeTapGuard] 的另一个名字（小程序容器等处使用）。 */
@get:JvmName("localImeTapGuard")
val localImeTapGuard get() = LocalImeTapGuard

@Composable
fun Modifier.clearFocusOnTap(
    focusManager: FocusManager,
    onLongClick: (() -> Unit)? = null,
    onTap: (() -> Unit)? = null,
    hideKeyboardOnTap: Boolean = true,
): Modifier {
    // When hideKeyboardOnTap is false, no dismisser is remembered and a tap only clears focus.
    val dismisser = if (hideKeyboardOnTap) rememberKeyboardDismisser(focusManager) else null
    val interactionSource = remember { MutableInteractionSource() }
    // Keeps the tap lambda identity stable across recompositions.
    val onTapAction = remember(dismisser, focusManager, onTap) {
        { if (dismisser != null) dismisser.dismiss() else focusManager.clearFocus(); onTap?.invoke(); Unit }
    }
    // indication = null means no visual press feedback. When a long-click handler is given,
    // combinedClickable is used so that short taps still run the same action.
    val withTapHandling = if (onLongClick == null) {
        this.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onTapAction,
        )
    } else {
        this.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onLongClick = onLongClick,
            onClick = onTapAction,
        )
    }
    return withTapHandling
}

@Composable
fun Modifier.scrollIntoViewOnFocus(): Modifier {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    val focused = remember { mutableStateOf(false) }
    // Waits 300ms after gaining focus before bringing the field into view.
    LaunchedEffect(focused.value) {
        // If focus is lost within the 300ms, the key change cancels the delay and no scroll
        // happens.
        if (focused.value) {
            delay(300)
            bringIntoViewRequester.bringIntoView()
        }
    }
    return this
        .bringIntoViewRequester(bringIntoViewRequester)
        .onFocusChanged { focused.value = it.isFocused }
}

@Composable
fun Modifier.registerImeTapRegion(): Modifier {
    val guard = LocalImeTapGuard.current ?: return this
    // The one-element array is a mutable holder that survives recomposition without causing it, as
    // a state object would.
    val attached = remember { arrayOfNulls<LayoutCoordinates>(1) }
    DisposableEffect(guard) {
        // On dispose, or when the guard changes, the last attached coordinates are detached and
        // the holder is cleared.
        onDispose {
            attached[0]?.let { guard.detach(it) }
            attached[0] = null
        }
    }
    return onGloballyPositioned { coords ->
        val current = attached[0]
        // The comparison is by reference, so repositioning the same coordinates object does
        // nothing. A new object costs one detach and one attach.
        if (current !== coords) {
            current?.let { guard.detach(it) }
            guard.attach(coords)
            attached[0] = coords
        }
    }
}

@Composable
fun Modifier.dismissImeOnTapOutside(
    guard: ImeTapGuard,
    dismisser: KeyboardDismisser,
): Modifier {
    // Stores the root's coordinates on the guard at each placement.
    val containerModifier = this.onGloballyPositioned { coords -> guard.container = coords }
    val tapModifier = Modifier.pointerInput(guard, dismisser) {
        awaitEachGesture {
            // The Initial pass with requireUnconsumed = false lets the root see the down before
            // children handle it. Nothing here consumes events, so children still get the whole
            // gesture.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            val downTime = TimeSource.Monotonic.markNow()
            var maxDistance = 0f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // A second pointer ends the gesture with no dismissal, so multi-finger touches
                // never reach dismiss.
                if (event.changes.size > 1) return@awaitEachGesture
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                // Keeps the farthest distance from the down point, so a drag that returns to its
                // start still counts. For example, going 30px out and back gives 30, not 0.
                maxDistance = maxOf(maxDistance, (change.position - down.position).getDistance())
                if (!change.pressed) {
                    val position = change.position
                    val touchSlop = viewConfiguration.touchSlop
                    fun passesPreconditions(): Boolean {
                        if (maxDistance > touchSlop) return false
                        // With the 500ms threshold, a release at 499ms passes and a release at
                        // 500ms does not.
                        if (downTime.elapsedNow() >= ImeTapLongPressThreshold) return false
                        if (!dismisser.isImeVisible) return false
                        if (guard.handledByChild(position)) return false
                        return true
                    }
                    // On release, dismiss the keyboard if the tap qualifies.
                    if (passesPreconditions() && !guard.overlaps(position)) {
                        dismisser.dismiss()
                    }
                    return@awaitEachGesture
                }
            }
        }
    }
    return containerModifier.then(tapModifier)
}

@Composable
fun ImeTapDismissRoot(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val parent = LocalImeTapGuard.current
    // The guard is keyed on the parent, so a new guard is built when the enclosing guard changes.
    // Nested roots each build their own guard from the outer one.
    val guard = remember(parent) { ImeTapGuard(parent) }
    val dismisser = rememberKeyboardDismisser()
    // The guard is provided around the Box, so registerImeTapRegion calls inside content get this
    // guard rather than the parent.
    CompositionLocalProvider(LocalImeTapGuard provides guard) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .dismissImeOnTapOutside(guard, dismisser),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}
