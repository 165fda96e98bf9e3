package com.telravo.app.api.model

/** 售后单关联的子订单，即商家子订单 */
typealias MerchantAfterSaleSubOrder = MerchantSubOrder
