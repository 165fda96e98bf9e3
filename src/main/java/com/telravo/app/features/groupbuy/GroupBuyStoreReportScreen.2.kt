package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ShieldTick
import io.github.rabehx.iconsax.outline.Shop

// 举报原因选项。
private val ReportReasons = listOf(
    "到店无法使用",
    "商品与描述不符",
    "虚假宣传",
    "价格欺诈",
    "服务态度差",
    "食品安全问题",
    "无证经营",
    "其他"
)

// 描述 / 联系方式等最大输入长度。
private const val MAX_DESCRIPTION = 500
private const val MAX_CONTACT = 64

// 图片凭证最大张数。
private const val MAX_IMAGES = 6

// 举报原因最多可选数量。
private const val MAX_REASONS = 5

/** 门店信息头：封面 + 门店名 + 地址，以及身份保护提示。 */
@Composable
private fun StoreReportHeader(storeName: String, storeCover: String, storeAddress: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 有封面则加载封面图，否则显示商店图标。
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(GroupBuyColors.tagBg),
                contentAlignment = Alignment.Center
            ) {
                // A whitespace-only cover is treated as missing. The image fills the 48dp box and
                // is cropped to its rounded clip.
                if (storeCover.isNotBlank()) {
                    AsyncImage(
                        model = storeCover,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Icon(
                        imageVector = Iconsax.Outline.Shop,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = GroupBuyColors.hintText
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            // Weight takes the remaining width, so long names and addresses ellipsize instead of
            // pushing past the card edge.
            Column(modifier = Modifier.weight(1f)) {
                // A blank name falls back to a generic label, so the title row is never empty.
                Text(
                    text = if (storeName.isBlank()) "该门店" else storeName,
                    color = GroupBuyColors.titleText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The spacer sits inside the check so a blank address leaves no stray 3dp gap.
                if (storeAddress.isNotBlank()) {
                    Spacer(modifier = Modifier.height(3.dp))
                    Text(
                        text = storeAddress,
                        color = GroupBuyColors.subText,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // This is a 0.5dp full-width divider between the store info and the privacy note.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .background(GroupBuyColors.divider)
        )
        Spacer(modifier = Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Iconsax.Outline.ShieldTick,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = GroupBuyColors.accent
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = "举报信息仅平台可见，商家不会看到你的身份",
                color = GroupBuyColors.subText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}

/** 单个举报分组卡片：标题 + 可选副标题 + 内容。 */
@Composable
private fun ReportSection(
    title: String,
    subtitle: String = "",
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(GroupBuyColors.cardBg)
            .padding(14.dp)
    ) {
        Text(
            text = title,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        // 副标题：补充本组的说明。
        if (!subtitle.isBlank()) {
            // The spacer sits inside the check so a missing subtitle adds no extra gap above the
            // content.
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = subtitle,
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        content()
    }
}

/** 举报原因 chip：选中时用强调色描边与文字，未选为页面底色。 */
@Composable
private fun ReportReasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple stays inside the rounded shape. Padding comes
    // after clickable so the whole padded chip is the touch target. The border shape must match
    // the clip radius (9dp), or the outline and background will not line up.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.pageBg)
            .border(
                width = 1.dp,
                color = if (selected) GroupBuyColors.accent else GroupBuyColors.divider,
                shape = RoundedCornerShape(9.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 13.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/** 圆形勾选承诺行：点击切换"已承诺"状态。 */
@Composable
private fun ReportAgreement(agreed: Boolean, onToggle: () -> Unit) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .groupBuyClickable(onToggle)
            .padding(vertical = 4.dp)
    ) {
        // The Row is top-aligned so that a wrapped promise text keeps the circle beside its first
        // line. The 1dp top padding nudges the 18dp circle to line up with that first 18sp line.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp)
                .clip(CircleShape)
                .background(if (agreed) GroupBuyColors.accent else Color.Transparent)
                .border(
                    width = 1.dp,
                    color = if (agreed) GroupBuyColors.accent else GroupBuyColors.hintText,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            if (agreed) {
                // The check mark is drawn only when agreed, as white on the accent fill.
                Text("✓", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(modifier = Modifier.width(8.dp))
        // Weight makes the promise text wrap within the width left after the circle and spacer.
        Text(
            text = "我承诺以上举报内容真实有效，如有虚假愿承担相应责任",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            lineHeight = 18.sp,
            modifier = Modifier.weight(1f)
        )
    }
}

/** 底部提交栏：提交中显示进度圈并忽略点击；不可提交时按钮半透明。 */
@Composable
private fun ReportSubmitBar(submitting: Boolean, enabled: Boolean, onSubmit: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // The faded colour applies only when the bar is disabled and not submitting, so the
        // progress spinner always sits on the full accent colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(
                    if (!enabled && !submitting) GroupBuyColors.accent.copy(alpha = 0.45f)
                    else GroupBuyColors.accent
                )
                .groupBuyClickable(
                    remember(submitting, onSubmit) {
                        {
                            // The guard reads the submitting value captured when this lambda was
                            // built. remember is keyed on submitting and onSubmit, so the lambda
                            // is rebuilt whenever either changes. Without those keys a stale flag
                            // would let taps through while a submission is in progress. The
                            // enabled flag is not checked here, so callers must validate before
                            // acting.
                            if (!submitting) {
                                onSubmit()
                            }
                        }
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    text = "提交举报",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
