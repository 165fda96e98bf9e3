/*
 * Builds a printable HTML receipt for a group-buy merchant order, laid out for 58mm thermal paper,
 * and formats the print timestamp shown at its foot. The builder first renders the voucher and
 * verification-record fragments, then places them into one template next to order rows made by
 * row. Each text value is passed through esc before insertion, and row expects its value to be
 * escaped already. The refund, voucher and verification sections appear only when there is data
 * for them. The print time defaults to the current clock and is shown at a fixed UTC+8 offset.
 */
package com.telravo.app.features.groupbuy.merchant

import com.telravo.app.api.model.GroupBuyMerchantOrder
import com.telravo.app.api.model.GroupBuyMerchantOrderVerifyRecord
import com.telravo.app.api.model.GroupBuyMerchantVoucher
import com.telravo.app.core.util.currentTimeMillis

/**
 * nowMs is used only for the footer's print time, so passing a fixed value makes the output
 * repeatable for the same inputs.
 */
internal fun buildGroupBuyMerchantReceiptHtml(
    shopName: String,
    order: GroupBuyMerchantOrder,
    vouchers: List<GroupBuyMerchantVoucher>,
    verifyRecords: List<GroupBuyMerchantOrderVerifyRecord>,
    nowMs: Long = currentTimeMillis(),
): String {
    // A voucher with seqNo 0 or below gets the generic label instead of a numbered one; for
    // example, seqNo 2 prints as the second voucher.
    val voucherHtml = vouchers.joinToString("") { voucher ->
        """
        <div class="voucher">
          <div class="meta">${if (voucher.seqNo > 0) "第 ${voucher.seqNo} 张券" else "电子券"} ·
            ${voucher.usedUses} / ${voucher.totalUses} 次 ·
            ${gbMerchantTimeText(voucher.validStartTime).esc()} ~ ${gbMerchantTimeText(voucher.validEndTime).esc()}</div>
        </div>
        """
    }
    // An empty list gives an empty string here, and the template checks for that to leave out the
    // whole verification section, heading included.
    val verifyHtml = verifyRecords.joinToString("") { record ->
        """
        <div class="meta">
          ${record.verifyNo.esc()} · ${record.verifyUses} 次 ·
          ${gbMerchantCents(record.verifyAmountCents).esc()} · ${gbMerchantTimeText(record.verifyTime).esc()}
        </div>
        """
    }
    // A zero refund yields no row at all rather than a zero-amount line.
    val refundHtml = if (order.refundedAmountCents > 0L) {
        row("已退款", gbMerchantCents(order.refundedAmountCents).esc())
    } else {
        ""
    }
    // The discount row puts a literal minus before the formatted amount, so a discount of zero
    // still prints with a leading minus.
    return """<!doctype html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<title>小票 ${order.orderNo.esc()}</title>
<style>
  /* 48mm ≈ 58mm 机型（纸宽 58mm，左右各留 5mm）的可打印宽度。 */
  @page { size: 58mm auto; margin: 3mm 2mm; }
  * { box-sizing: border-box; }
  html, body { margin: 0; padding: 0; }
  body {
    width: 48mm;
    font-family: "PingFang SC", "Microsoft YaHei", "Heiti SC", "SimSun", monospace;
    font-size: 11px;
    line-height: 1.5;
    color: #000;
    -webkit-print-color-adjust: exact;
    print-color-adjust: exact;
  }
  .shop { font-size: 15px; font-weight: 700; text-align: center; margin-bottom: 2px; }
  .title { font-size: 12px; text-align: center; letter-spacing: 2px; margin-bottom: 4px; }
  .divider { border-top: 1px dashed #000; margin: 5px 0; }
  .row { display: flex; justify-content: space-between; gap: 6px; }
  .k { color: #000; flex: 0 0 auto; }
  .v { text-align: right; word-break: break-all; }
  .item { margin: 2px 0; }
  .item .name { font-weight: 600; word-break: break-all; }
  .amount { font-size: 13px; font-weight: 700; }
  .voucher { margin: 4px 0; }
  .meta { font-size: 10px; word-break: break-all; }
  .section { font-weight: 700; margin: 4px 0 2px; }
  .footer { text-align: center; font-size: 10px; margin-top: 6px; }
</style>
</head>
<body>
  <div class="shop">${shopName.ifBlank { "示例商户" }.esc()}</div>
  <div class="title">订单小票</div>
  <div class="divider"></div>
  ${row("订单号", order.orderNo.esc())}
  ${row("状态", gbMerchantOrderStatusText(order.status, order.statusText).esc())}
  ${row("下单时间", gbMerchantTimeText(order.createTime).esc())}
  ${row("支付时间", gbMerchantTimeText(order.payTime).esc())}
  ${row("支付方式", gbMerchantPayTypeText(order.payType).esc())}
  ${row("门店", order.storeName.ifBlank { "不限门店" }.esc())}
  <div class="divider"></div>
  <div class="item">
    <div class="name">${order.dealTitle.ifBlank { "团购订单" }.esc()}</div>
    <div class="meta">${order.specName.ifBlank { "-" }.esc()} × ${order.quantity}</div>
  </div>
  <div class="divider"></div>
  ${row("原价", gbMerchantCents(order.totalAmountCents).esc())}
  ${row("优惠", "-${gbMerchantCents(order.discountAmountCents).esc()}")}
  <div class="row amount"><span class="k">实付</span><span class="v">${gbMerchantCents(order.payAmountCents).esc()}</span></div>
  $refundHtml
  ${if (vouchers.isNotEmpty()) "$RECEIPT_DIVIDER<div class=\"section\">电子券（${vouchers.size}）</div>$voucherHtml" else ""}
  ${if (verifyHtml.isNotBlank()) "$RECEIPT_DIVIDER<div class=\"section\">核销记录</div>$verifyHtml" else ""}
  <div class="divider"></div>
  <div class="footer">打印时间 ${gbMerchantPrintTimeText(nowMs).esc()}</div>
</body>
</html>"""
}

/**
 * One day in milliseconds, used to wrap the clock value into a single day.
 */
private const val RECEIPT_DAY_MS = 86_400_000L
/**
 * Used as a prefix only for the optional sections, so no divider is printed when they are omitted.
 */
private const val RECEIPT_DIVIDER = "<div class=\"divider\"></div>"
/**
 * Eight hours in milliseconds, added before taking the time of day.
 */
private const val RECEIPT_TZ_OFFSET_MS = 28_800_000L

/**
 * The label is escaped here but the value is inserted raw, so callers pass an already escaped
 * value; escaping it again would turn "&amp;" into "&amp;amp;".
 */
private fun row(label: String, value: String): String =
    "<div class=\"row\"><span class=\"k\">${label.esc()}</span><span class=\"v\">$value</span></div>"

// HTML-escapes the text; null becomes an empty string.
private fun String?.esc(): String = this.orEmpty()
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

/**
 * Adding a day and then taking the modulo again keeps the result non-negative for times before the
 * epoch. For example, nowMs = -28_860_000 gives -60_000, then 86_340_000, which is 1439 minutes
 * and prints as 23:59.
 */
internal fun gbMerchantPrintTimeText(nowMs: Long = currentTimeMillis()): String {
    val dateText = gbMerchantTodayDate(nowMs)
    // Minutes since midnight in UTC+8.
    val minutes = (((nowMs + RECEIPT_TZ_OFFSET_MS) % RECEIPT_DAY_MS) + RECEIPT_DAY_MS) % RECEIPT_DAY_MS / 60_000L
    // With nowMs = 0 the result is 480 minutes, which gives 08 for the hour and 00 for the
    // minutes, each padded to two digits.
    return "$dateText ${(minutes / 60).toString().padStart(2, '0')}:${(minutes % 60).toString().padStart(2, '0')}"
}
