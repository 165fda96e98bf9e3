package com.telravo.app.api.model

/** 是否已审核通过（30）：有 merchant 时以 merchant.auditStatus 为准，否则取自身 auditStatus */
fun GroupBuyMerchantMe.isApproved(): Boolean = (merchant?.auditStatus ?: auditStatus) == GroupBuyMerchantAudit.APPROVED
