package com.telravo.app.features.groupbuy

import com.telravo.app.api.TencentReverseResult

// Prefers a county-level city district, then the city, then the province.
fun groupBuyLocatedCityLabel(result: TencentReverseResult): String {
    val province = result.province.trim()
    val city = result.city.trim()
    val district = result.district.trim()
    // A district ending in 市 that differs from the city wins; e.g. district 昆山市 in city 苏州市 gives
    // 昆山.
    return groupBuyCityShortName(district.takeIf { value ->
        value.endsWith("市") && value != city
    } ?: city.ifBlank { province })
}

fun groupBuyLocatedAddressLabel(result: TencentReverseResult): String {
    val address = result.address.trim()
    if (address.isNotBlank()) return address
    // Without an address, joins the non-blank parts once each; e.g. 北京市, 北京市, 朝阳区 gives 北京市朝阳区.
    return listOf(result.province, result.city, result.district)
        .map { value -> value.trim() }
        .filter { value -> value.isNotBlank() }
        .distinct()
        .joinToString("")
}

// Strips the first matching administrative suffix unless it is the whole name.
fun groupBuyCityShortName(name: String): String {
    if (name.isBlank()) return ""
    val suffixes = listOf("特别行政区", "地区", "市", "省", "县", "区", "旗")
    // Longer suffixes come before 区 and 市, so 香港特别行政区 gives 香港.
    val suffix = suffixes.firstOrNull { value -> name.endsWith(value) && name.length > value.length }
    return if (suffix == null) name else name.dropLast(suffix.length)
}
