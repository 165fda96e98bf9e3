/*
 * Forwards this active-refresh step to the model's server group-info refresh, suspending until
 * that call returns.
 */
package com.telravo.app.features.home.conversation

/**
 * activeRefresh 末段：触发一下群聊信息的刷新。
 */
internal class ActiveRefreshGroupInfoRefresher(
    private val model: ConversationListScreenModel,
) {

    /** 触发一次从服务端刷新群信息。 */
    suspend operator fun invoke() {
        model.refreshGroupInfoFromServer()
    }
}
