/*
 * Supplies the fixed labels and titles for the provider drafts screen's dialogs as composable
 * lambdas held on one object, so each is allocated once and not rebuilt on recomposition. The
 * dialogs cover revoking a draft, submitting an entry, confirming submission, entering a merchant
 * verification code and noting that a draft was generated. Lambdas with a RowScope receiver fit
 * button content slots. Lambdas without a receiver fit title slots, and every one of them shares
 * 17.sp SemiBold.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.telravo.app.features.groupbuy.components.GroupBuyColors

/**
 * Composable lambda singleton — ComposableSingletonsGroupBuyProviderDraftsScreenKt
 */
object ComposableSingletonsGroupBuyProviderDraftsScreenKt {
  /**
   * Revoke is the only label here coloured with accent; every other button label uses either
   * titleText or subText.
   */
  internal val revokeButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("撤销", color = GroupBuyColors.accent)
          }

  internal val cancelDraftButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("取消", color = GroupBuyColors.subText)
          }

  internal val revokeDraftTitle:
      @Composable
      (() -> Unit) =
          @Composable
          {
            Text("撤销草稿", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
          }

  internal val submitButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("提交", color = GroupBuyColors.titleText)
          }

  /**
   * Identical in text and colour to cancelDraftButton and cancelConfirmButton, but a separate
   * lambda instance; all three cancel labels use subText.
   */
  internal val cancelDialogButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("取消", color = GroupBuyColors.subText)
          }

  internal val submitEntryTitle:
      @Composable
      (() -> Unit) =
          @Composable
          {
            Text("提交入驻", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
          }

  /**
   * Affirmative labels such as submit, confirm-and-submit and got-it use titleText, which sets
   * them apart from the subText cancel labels beside them.
   */
  internal val confirmSubmitButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("确认并提交", color = GroupBuyColors.titleText)
          }

  internal val cancelConfirmButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("取消", color = GroupBuyColors.subText)
          }

  internal val enterVerificationCodeTitle:
      @Composable
      (() -> Unit) =
          @Composable
          {
            Text("输入商家验证码", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
          }

  internal val knownButton:
      @Composable
      ((RowScope).() -> Unit) =
          @Composable
          {
            Text("知道了", color = GroupBuyColors.titleText)
          }

  internal val draftGeneratedTitle:
      @Composable
      (() -> Unit) =
          @Composable
          {
            Text("草稿已生成", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
          }
}
