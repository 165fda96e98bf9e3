/*
 * Holds six stateless Compose content lambdas for the password change screen: a back arrow, two
 * lock icons and three placeholder hints. Each is built once, when the object is first accessed,
 * and then reused. The screen therefore passes the same instance on every recomposition, and each
 * one takes all its colors from SettingsTheme.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.Lock

// Shared composable lambdas used by PasswordChangeScreen
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons_PasswordChangeScreenKt` {

    /**
     * composableLambdaInstance pairs the block with a fixed integer key that Compose uses to
     * identify this group. false marks it untracked, because the block captures no changing
     * values. The cast narrows the result to the (Composer, Int) signature that slot parameters
     * expect.
     */
    internal val backIcon: (Composer, Int) -> Unit = composableLambdaInstance(1308395174, false, @Composable {
        // contentDescription "返回" ("back") gives screen readers a label, and the 24.dp size with
        // the TopBar tint matches the back arrow in the personal settings singletons.
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.ArrowLeft,
            contentDescription = "返回",
            modifier = Modifier.size(24.dp),
            tint = SettingsTheme.TopBar.backIcon
        )
    }) as (Composer, Int) -> Unit

    /**
     * Hint for the verification code field, reading "enter verification code".
     */
    internal val codePlaceholder: (Composer, Int) -> Unit = composableLambdaInstance(-1884821535, false, @Composable {
        Text(
            text = "填写验证码",
            color = SettingsTheme.Text.placeholder,
            fontSize = 15.sp
        )
    }) as (Composer, Int) -> Unit

    /**
     * A null contentDescription makes accessibility services treat this lock as decorative. Its
     * 18.dp size keeps it smaller than the 24.dp back arrow.
     */
    internal val newPasswordLockIcon: (Composer, Int) -> Unit = composableLambdaInstance(-765183258, false, @Composable {
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SettingsTheme.Input.labelText
        )
    }) as (Composer, Int) -> Unit

    /**
     * Hint for the second password field, asking the user to enter the new password again.
     */
    internal val confirmPasswordPlaceholder: (Composer, Int) -> Unit = composableLambdaInstance(1187136830, false, @Composable {
        Text(
            text = "请再次输入新密码",
            color = SettingsTheme.Text.placeholder,
            fontSize = 15.sp
        )
    }) as (Composer, Int) -> Unit

    /**
     * This has the same body as newPasswordLockIcon but its own key.
     */
    internal val confirmPasswordLockIcon: (Composer, Int) -> Unit = composableLambdaInstance(-1873766179, false, @Composable {
        androidx.compose.material3.Icon(
            imageVector = io.github.rabehx.iconsax.Iconsax.Outline.Lock,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SettingsTheme.Input.labelText
        )
    }) as (Composer, Int) -> Unit

    /**
     * The hint reads "please enter new password (at least 6 characters)". The six-character
     * minimum appears only as text here.
     */
    internal val newPasswordPlaceholder: (Composer, Int) -> Unit = composableLambdaInstance(-60322937, false, @Composable {
        Text(
            text = "请输入新密码（至少6位）",
            color = SettingsTheme.Text.placeholder,
            fontSize = 15.sp
        )
    }) as (Composer, Int) -> Unit
}
