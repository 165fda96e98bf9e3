/*
 * Shows a fixed, Chinese-language wallet recharge service agreement inside the app's shared bottom
 * sheet. The composable walks the private WalletRechargeAgreement list in order and draws each
 * section's optional heading and paragraphs, then adds a version line and trailing space. The text
 * and the three colors are file-private constants, so content changes are made here rather than
 * through parameters. The only input is onDismiss, which is passed straight to AppBottomSheet, and
 * no state is held.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.AppBottomSheet

@Composable
fun WalletRechargeAgreementSheet(onDismiss: () -> Unit) {
    AppBottomSheet(
        title = "《荟音》钱包充值服务协议",
        onDismiss = onDismiss,
        confirmText = "我已阅读",
    ) {
        // Sections render in list order, so the clause order the reader sees is exactly the order
        // of entries in WalletRechargeAgreement.
        WalletRechargeAgreement.forEach { section ->
            section.title?.let {
                Text(
                    it,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = SectionTitleColor
                )
            }
            // Each paragraph, including sub-items such as the parenthesised numbered cases,
            // becomes its own Text. The numbering lives in the strings, not in the layout.
            section.paragraphs.forEach {
                Text(
                    it,
                    fontSize = 13.sp,
                    color = BodyColor
                )
            }
            // This 8dp gap follows every section, the last one included. That last gap stacks with
            // the version line's 8dp top padding, giving 16dp before it.
            Spacer(modifier = Modifier.height(8.dp))
        }
        // The version and effective-date line is a single hard-coded string outside the section
        // list. Revising the agreement text means updating this line separately.
        Text(
            "版本：2026年5月29日｜生效：以“同意协议”勾选时为准",
            fontSize = 12.sp,
            color = MetaColor,
            modifier = Modifier.padding(top = 8.dp)
        )
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Holds eight sections: an untitled preamble followed by seven titled articles. The last paragraph
 * of the final article is a signature line, styled as body text rather than as a heading.
 */
private val WalletRechargeAgreement = listOf(
    AgreementSection(
        paragraphs = listOf(
            "样例数字传媒集团（以下简称“平台”），为《荟音》APP用户提供平台钱包虚拟余额充值服务。",
            "在您进行钱包充值前，请完整阅读本协议。您点击【同意协议】并完成充值操作，即代表您已充分阅读、理解并自愿接受本协议全部条款。本协议为《荟音用户服务协议》的补充协议，与用户服务协议、隐私政策具有同等法律效力。",
            "重要提示：平台钱包内余额仅为APP内虚拟消费余额，不属于法定货币，不具备储蓄、理财、银行结算功能，仅可在荟音APP内购买平台会员、虚拟增值服务。"
        )
    ),
    AgreementSection(
        title = "第一条 服务定义",
        paragraphs = listOf(
            "1. 钱包充值：用户通过平台支持的支付渠道支付人民币，兑换为荟音APP钱包内的虚拟余额，仅限用于本APP内购买会员、虚拟增值类服务。",
            "2. 虚拟余额：是平台记录用户预付消费额度的记账凭证，不可提现、不可转账、不能兑换为现金，仅限当前登录账号本人使用。",
            "3. 充值渠道：仅支持APP内官方提供的支付方式；任何第三方私下代充、代购均不属于平台官方服务，由此产生的风险由用户自行承担。"
        )
    ),
    AgreementSection(
        title = "第二条 充值规则",
        paragraphs = listOf(
            "1. 充值面额、定价以APP钱包充值页面实时展示为准。平台可根据运营活动设置充值优惠，活动赠送虚拟余额单独约定使用规则。",
            "2. 充值成功判定：支付渠道扣款成功后，虚拟余额自动发放至当前登录账号钱包，用户可在【我的-钱包】查看余额与充值流水记录。",
            "3. 用户保证充值所用资金来源合法，不得使用盗刷、套现、违法资金进行充值；若资金来源存在问题，平台有权冻结账号及钱包余额，并移交相关部门处理。",
            "4. 平台可基于风控需求设置单笔、单日充值限额，并可根据实际运营情况调整限额标准。"
        )
    ),
    AgreementSection(
        title = "第三条 余额使用规则",
        paragraphs = listOf(
            "1. 钱包余额仅限本账号本人在荟音APP内消费，可用于购买会员、平台虚拟增值服务，不得转让、售卖、赠予他人、代其他账号消费。",
            "2. 用户每次消费，系统自动扣减钱包余额；全部消费记录存储于【钱包-账单】，用户可随时查询。",
            "3. 活动赠送、奖励类余额设有使用有效期，消费时优先消耗赠送余额；赠送余额到期自动失效，不予补偿。"
        )
    ),
    AgreementSection(
        title = "第四条 退款规则",
        paragraphs = listOf(
            "1. 虚拟余额属于平台预付式数字服务，充值成功、余额到账后，非平台原因不支持无理由退款。",
            "2. 可申请退款的情形：",
            "（1）支付成功，但因平台系统故障未发放对应虚拟余额；",
            "（2）同一订单发生重复扣款；",
            "（3）用户误充值，且余额从未发生任何消费，在充值24小时内提交退款申请，经平台审核通过后原路退款。",
            "3. 不予退款情形：",
            "（1）钱包余额已经产生消费；",
            "（2）因用户自身操作失误（选错充值金额、误触充值）；",
            "（3）账号因违反用户协议被平台封禁，账号内剩余余额不予退款；",
            "（4）活动赠送、奖励的余额，无论是否使用，均不支持退款、折现。",
            "4. 退款申请渠道：用户可在APP【我的-客服帮助】提交退款申请，需提供订单截图、支付凭证；平台审核周期3-7个工作日，审核通过后退款原路退回至原支付账户。"
        )
    ),
    AgreementSection(
        title = "第五条 用户账号与风控约定",
        paragraphs = listOf(
            "1. 用户应当妥善保管账号信息，因账号被盗、密码泄露等自身原因导致他人盗用余额消费，相关损失由用户自行承担。",
            "2. 平台有权对异常充值、批量充值、疑似盗刷、违规交易账号开展风控核查，可临时冻结钱包余额，待核查完成后进行处理。",
            "3. 用户不得利用钱包充值、余额消费从事诈骗、导流、赌博、色情等任何违法违规行为。一经查实，平台可直接封禁账号、冻结余额，并保留追究用户法律责任的权利。"
        )
    ),
    AgreementSection(
        title = "第六条 服务变更、中断与终止",
        paragraphs = listOf(
            "1. 平台可根据业务发展、法律法规要求调整钱包充值服务，调整内容将在APP内进行公告，用户继续使用服务即视为同意调整后的规则。",
            "2. 服务器维护、网络故障、不可抗力等因素造成服务短暂不可使用，平台将尽快修复，不做余额补偿。",
            "3. 账号注销：用户申请注销账号时，账号内尚未消费的虚拟余额自动失效，不予退款。用户应在注销账号前自行消费完毕余额。"
        )
    ),
    AgreementSection(
        title = "第七条 其他约定",
        paragraphs = listOf(
            "1. 本协议未尽事宜，适用《荟音用户服务协议》以及隐私政策相关约定。",
            "2. 双方如产生争议，优先协商解决；协商不成，提交样例数字传媒集团所在地人民法院诉讼解决。",
            "3. 平台可依据法律法规、监管要求更新本协议，更新版本将在APP内公示，用户继续使用钱包充值服务即代表同意新版协议。",
            "样例数字传媒集团"
        )
    )
)

/**
 * All three colors are fully opaque (alpha 0xFF). Body text uses this mid gray, section titles use
 * the darker 0xFF1F2937, and the version line uses the lighter 0xFF9CA3AF.
 */
private val BodyColor = Color(0xFF4B5563)

private val SectionTitleColor = Color(0xFF1F2937)

private val MetaColor = Color(0xFF9CA3AF)
