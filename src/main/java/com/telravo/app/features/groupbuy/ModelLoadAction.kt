/*
 * Builds a callback that triggers the screen model's load when invoked.
 */
package com.telravo.app.features.groupbuy

private fun modelLoadAction(model: GroupBuyOrderDetailScreenModel): () -> Unit = {
    model.load()
}
