/*
 * Decodes the splash brand drawable into a bitmap and draws it at its decoded pixel size,
 * converted to dp so that each bitmap pixel maps to one screen pixel.
 */
package com.telravo.app.features.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import android.graphics.BitmapFactory
import com.telravo.app.R

@Composable
fun SplashBrandContent(modifier: Modifier) {
    val ctx = LocalContext.current
    // Keyed on the context, so the resource is decoded once and reused across recompositions
    // instead of on every frame.
    val bitmap = remember(ctx) { BitmapFactory.decodeResource(ctx.resources, R.drawable.splash_brand) }
    val density = LocalDensity.current.density
    // Dividing by density turns pixels into dp. For example, 300 px at density 2.0 gives 150.dp,
    // which lays out as 300 px again.
    val w = (bitmap.width / density).dp
    val h = (bitmap.height / density).dp
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "荟音",
        modifier = modifier.size(width = w, height = h),
        contentScale = ContentScale.Fit,
    )
}
