/*
 * Fetches the server payment channel config and returns the list enabledPayChannels builds from
 * it.
 */
package com.telravo.app.core.payment

import com.telravo.app.api.AppConfigApi
import com.telravo.app.features.profile.mine.PayChannel

/** 支付渠道数据源：按服务端支付配置筛出可用的三方渠道。 */
class PaymentRepository {
    suspend fun listAvailableChannels(): List<PayChannel> =
        enabledPayChannels(AppConfigApi.getPaymentChannels())
}
