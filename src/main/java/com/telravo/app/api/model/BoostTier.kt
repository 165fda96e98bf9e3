/*
 * Heat per yuan rises by tier: A gives 10, B 12, C about 13.3.
 */
package com.telravo.app.api.model

/**
 * 推广档位：档位标识、金额（元）和对应热度。
 */
enum class BoostTier(val value: String, val amountYuan: Int, val heat: Int) {
    A("A", 5, 50),
    B("B", 10, 120),
    C("C", 15, 200),
}
