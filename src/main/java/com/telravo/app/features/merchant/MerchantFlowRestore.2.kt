package com.telravo.app.features.merchant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

// KeepMerchantFlowScreen：商家端页面在组合期间标记 id，离开组合时取消标记。
@Composable
fun KeepMerchantFlowScreen(id: String) {
    // Keyed on id, so a changed id is unmarked before the new one is marked.
    DisposableEffect(id) {
        MerchantFlowRestore.mark(id)
        onDispose { MerchantFlowRestore.unmark(id) }
    }
}
