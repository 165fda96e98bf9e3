/*
 * Lists the five values a ShortDramaState can hold; none of them carries data.
 */
package com.telravo.app.features.drama

enum class ShortDramaState {
    Idle,
    Initializing,
    Ready,
    Failed,
    Unsupported,
}
