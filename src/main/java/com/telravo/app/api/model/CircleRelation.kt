package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 圈子关联对象，除 type 与 id 外，group / deal / goods 均可为空。
 */
@Serializable
data class CircleRelation(
    val type: String = "",
    val id: String = "",
    val group: CircleRelationGroup? = null,
    val deal: CircleRelationDeal? = null,
    val goods: CircleRelationGoods? = null,
)
