/*
 * Wraps the screen model's load as a no-argument callback bound to that instance.
 */
package com.telravo.app.features.groupbuy

internal fun groupBuyRefundDetailLoadReference(
    screenModel: GroupBuyRefundDetailScreenModel,
): () -> Unit = screenModel::load
