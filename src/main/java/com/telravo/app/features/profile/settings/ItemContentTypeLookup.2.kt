package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.TransactionRecord

/** 按索引取出列表项并计算其 contentType */
class ItemContentTypeLookup(private val contentType: Function1<TransactionRecord, Any?>, private val items: List<TransactionRecord>) : Function1<Int, Any?> {
    /**
     * The index must lie within the captured items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
