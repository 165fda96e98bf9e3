/*
 * Holds two footer item bodies for a lazy list, each calling Footer with its own fixed label.
 */
package com.telravo.app.features.shopnotice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * As a top-level val, every use shares this one lambda instance.
 */
internal val loadingFooterLambda: @Composable LazyItemScope.() -> Unit = {
    Footer("加载中…")
}

internal val noMoreFooterLambda: @Composable LazyItemScope.() -> Unit = {
    Footer("没有更多了")
}
