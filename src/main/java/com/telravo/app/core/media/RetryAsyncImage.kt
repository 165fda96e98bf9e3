/*
 * Shows an image loaded through Coil and reloads it after a failed load, waiting longer before
 * later tries. A retry counter, reset for each model, is a key of the remembered request, so
 * raising it builds a fresh ImageRequest and the painter starts a new load. The effect watches the
 * painter state and raises the counter after an error. The fallback content appears only for a
 * null or blank string model, or once the retries are used up.
 */
package com.telravo.app.core.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil3.compose.AsyncImagePainter
import coil3.compose.rememberAsyncImagePainter
import coil3.request.ImageRequest
import coil3.request.crossfade
import kotlinx.coroutines.delay

@Composable
fun RetryAsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    maxRetries: Int = 2,
    onErrorContent: (@Composable () -> Unit)? = null
) {
    // A null or blank string model never starts a load; only the fallback is shown, or nothing if
    // none is given.
    if (model == null || (model is String && model.isBlank())) {
        onErrorContent?.invoke()
        return
    }

    val context = LocalContext.current
    // Keyed on the model, so a new model starts again from zero retries.
    val retryAttempt = remember(model) { mutableIntStateOf(0) }
    // A new request is built for every retry attempt so the painter reloads.
    val request = remember(model, retryAttempt.intValue, context) {
        ImageRequest.Builder(context)
            .data(model)
            .crossfade(true)
            .build()
    }
    val painter = rememberAsyncImagePainter(model = request)
    val state by painter.state.collectAsState()

    LaunchedEffect(model, retryAttempt.intValue, state) {
        if (state is AsyncImagePainter.State.Error && retryAttempt.intValue < maxRetries) {
            // The first retry waits 600 ms and later ones 2 s, so with maxRetries 2 an image gets
            // three loads in all.
            delay(if (retryAttempt.intValue == 0) 600L else 2_000L)
            retryAttempt.intValue = retryAttempt.intValue + 1
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = contentScale
        )
        // While retries are still pending, nothing is drawn over the failed image.
        if (state is AsyncImagePainter.State.Error && retryAttempt.intValue >= maxRetries) {
            onErrorContent?.invoke()
        }
    }
}
