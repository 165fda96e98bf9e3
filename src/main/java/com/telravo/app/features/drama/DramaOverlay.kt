/*
 * Two overlay screens, Search and History, as singletons for exhaustive when checks.
 */
package com.telravo.app.features.drama

sealed interface DramaOverlay {
    data object Search : DramaOverlay
    data object History : DramaOverlay
}
