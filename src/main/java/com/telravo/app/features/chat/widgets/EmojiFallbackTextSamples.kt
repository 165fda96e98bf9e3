/*
 * Holds two composable lambdas that each call EmojiFallbackText with its default arguments.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable

val emojiFallbackTextSampleA: @Composable () -> Unit = {
    EmojiFallbackText()
}

val emojiFallbackTextSampleB: @Composable () -> Unit = {
    EmojiFallbackText()
}
