package com.telravo.app.api.model

// Formats an amount in fen as yuan with two decimal places.
internal fun formatAmountYuan(amountFen: Long): String {
    val yuan = amountFen / 100
    val fen = kotlin.math.abs(amountFen) % 100
    // Pads to two digits: 1205 gives "12.05", -1234 gives "-12.34".
    val fenText = if (fen < 10) "0$fen" else "$fen"
    return "${if (amountFen < 0 && yuan == 0L) "-" else ""}$yuan.$fenText"
}
