/*
 * Renders the VIP service agreement in a bottom sheet by walking an ordered list of sections, each
 * with an optional title and a list of paragraphs. Titled sections get a bold heading with 16 dp
 * above and 8 dp below, and their paragraphs use the body color with 6 dp between them. Untitled
 * sections, such as the opening preamble, get only a 4 dp spacer, and their paragraphs use the
 * muted color with no gap. The sheet holds no state, and closing it is left to the caller through
 * onDismiss.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telravo.app.core.ui.AppBottomSheet

/** 會員服務協議正文，按章節排列。 */
internal val VipAgreement = listOf(
    AgreementSection(
        paragraphs = listOf(
            "示例运营方（以下简称“我方/平台”），为《荟音》APP用户提供会员增值服务。在您开通会员服务前，请仔细阅读本协议全部条款，勾选同意即代表您已充分阅读、理解并接受本协议全部约定。"
        )
    ),
    AgreementSection(
        title = "第一条 会员服务说明",
        paragraphs = listOf(
            "1. 荟音会员是平台提供的增值付费服务，开通后可享受平台约定的会员专属权益，会员权益仅在荟音APP内使用，不包含任何线下实物、线下服务、现金返利等内容。",
            "2. 会员类型：月度会员、季度会员、年度会员等（以APP内展示为准）。",
            "3. 会员有效期：自付费成功起计算对应时长，到期自动失效；如开通自动续费，到期前将自动扣费续期。"
        )
    ),
    AgreementSection(
        title = "第二条 付费与自动续费规则",
        paragraphs = listOf(
            "1. 会员价格以APP内付费页面实时展示为准，平台有权根据运营活动调整会员售价，调价不影响已购买生效中的会员。",
            "2. 自动续费说明：",
            "◦ 若您选择自动续费，授权平台在当前会员到期前，从您的支付账户扣除下一周期会员费用；",
            "◦ 您可随时在APP个人中心-会员管理内关闭自动续费，关闭后不会再产生下一期扣费，当前会员权益保留至有效期结束。",
            "3. 扣费成功后，会员权益即时到账，可在个人中心查看会员有效期。"
        )
    ),
    AgreementSection(
        title = "第三条 退款规则",
        paragraphs = listOf(
            "1. 虚拟会员属于数字增值服务，一经开通、权益已到账，非平台原因不支持无理由退款。",
            "2. 可申请退款场景：",
            "（1）重复扣费、未成功开通会员但已扣款；",
            "（2）平台故障导致会员权益完全无法使用；",
            "（3）用户误充值，且会员权益未使用、未过期，在充值24小时内提交退款申请，平台审核后酌情处理。",
            "3. 不予退款场景：",
            "（1）会员已部分/全部使用；",
            "（2）因用户自身操作失误（选错套餐、误点购买）；",
            "（3）账号因违规、封禁被平台限制，剩余会员时长不予退款；",
            "（4）活动优惠、折扣、赠送的会员时长，不支持退款、折现、转让。",
            "4. 退款申请渠道：APP内【我的-客服与帮助】提交申请，平台将在3-7个工作日审核处理。"
        )
    ),
    AgreementSection(
        title = "第四条 用户义务与账号规则",
        paragraphs = listOf(
            "1. 会员权益仅限您本人账号使用，禁止转卖、出租、共享、代开会员，一经发现，平台有权直接取消会员资格，不予以退款。",
            "2. 您不得利用会员服务从事诈骗、导流、骚扰、色情、违法聊天等任何违反法律法规、用户协议的行为。如账号存在违规，平台有权封禁账号、冻结会员权益，剩余会员时长不予退款。",
            "3. 会员权益不可兑换现金、不可转让，会员到期后，所有会员专属功能自动收回。"
        )
    ),
    AgreementSection(
        title = "第五条 服务变更、中断与终止",
        paragraphs = listOf(
            "1. 平台可在提前通知的前提下，调整会员权益内容（如新增/优化权益），不会单方面缩减已购买会员的核心权益。",
            "2. 因服务器维护、网络故障等不可抗力导致服务短暂中断，平台会尽快修复，不做补偿。",
            "3. 如用户严重违反《荟音用户服务协议》、本会员协议，平台有权直接终止会员服务，不予退费。"
        )
    ),
    AgreementSection(
        title = "第六条 其他约定",
        paragraphs = listOf(
            "1. 本协议是《荟音用户服务协议》的补充协议，与用户服务协议具有同等法律效力；本协议未约定事项，以《荟音用户服务协议》、隐私政策为准。",
            "2. 如对本协议存在争议，双方优先协商解决；协商不成，提交平台主体公司所在地人民法院诉讼解决。",
            "3. 平台可根据监管要求更新本协议，更新后会在APP内公示，继续使用会员服务视为同意更新后的协议。",
            "示例运营方"
        )
    )
)

/**
 * Paragraph color for sections that have a title.
 */
internal val BodyColor = Color(0xFF4B5563)
/**
 * Heading color for section titles.
 */
internal val SectionTitleColor = Color(0xFF1F2937)
/**
 * Muted color for every paragraph of a section whose title is null, such as the untitled preamble.
 */
internal val MetaColor = Color(0xFF9CA3AF)

/**
 * The title and confirm label are fixed, and onDismiss is passed straight through to
 * AppBottomSheet.
 */
@Composable
fun VipAgreementSheet(onDismiss: () -> Unit) {
    AppBottomSheet(title = "荟音会员服务协议", onDismiss = onDismiss, confirmText = "我知道了") {
        VipAgreement.forEach { section ->
            section.title?.let {
                // The let block ends with a Spacer call, which returns Unit, so the elvis branch
                // below runs only when the title is null and never after a heading.
                Spacer(Modifier.height(16.dp))
                Text(
                    it,
                    color = SectionTitleColor,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
            } ?: Spacer(Modifier.height(4.dp))
            // Color and padding are chosen from the section's title: the preamble paragraph comes
            // out muted with no bottom gap, while a clause such as item 1 of 第一条 gets the body
            // color and 6 dp beneath it.
            section.paragraphs.forEach { bullet ->
                Text(
                    bullet,
                    color = if (section.title == null) MetaColor else BodyColor,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = if (section.title == null) 0.dp else 6.dp)
                )
            }
        }
    }
}
