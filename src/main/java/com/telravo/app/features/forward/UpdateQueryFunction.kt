/*
 * A text-change callback that hands each new query string to the screen model's updateQuery.
 */
package com.telravo.app.features.forward

private class UpdateQueryFunction(private val screenModel: ForwardScreenModel) : (String) -> Unit {
    override fun invoke(query: String) {
        screenModel.updateQuery(query)
    }
}
