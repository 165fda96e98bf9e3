/*
 * Holds the app's fixed colors and brushes, grouped into nested objects by screen, plus a shared
 * Colors group and an Ambient group. Every member is a val computed once, when its enclosing
 * object is first accessed. Kotlin initializes each nested object on its own, so reading one
 * screen's palette does not build another screen's brushes. Values are Compose Color literals in
 * 0xAARRGGBB form, ready-made Brushes, color-stop lists, or lambdas that take a width and height
 * and return a radial Brush placed for that size. Identical hexes are repeated as separate
 * literals, so editing one screen's value leaves the other screens unchanged.
 */
package com.telravo.app.core.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object AppTheme {

    // ── 通用色彩 ─────────────────────────────────────────────────────────────
    object Colors {
        /**
         * This property and BackgroundWhite below would both compile to a JVM getter named
         * getBackgroundWhite. The JvmName on the alias renames that getter so the two don't clash.
         * The alias must stay after this line, because object initializers run top to bottom.
         */
        val backgroundWhite    = Color(0xFFFFFFFF)
        /** [backgroundWhite] 的另一个名字 */
        @get:JvmName("BackgroundWhite")
        val BackgroundWhite    = backgroundWhite
        val backgroundGray     = Color(0xFFF3F4F6)
        /**
         * The same hex reappears as its own literal in Login, PasswordLogin, Register and
         * elsewhere, so changing it here does not recolor those screens.
         */
        val primary            = Color(0xFFA855F7)
    }

    // ── 环境氛围光 ───────────────────────────────────────────────────────────
    object Ambient {
        /**
         * Each entry is a factory that takes the current width and height and returns a radial
         * glow centered at fractions of that size, so the glows stay anchored when the canvas
         * resizes. The radius scales with width only. For example, on a 400×800 canvas the first
         * glow centers at (32, 40) with radius 220. Each glow fades from a faint tint (alpha 0x20
         * ≈ 12.5% for the first) to transparent white. The default clamp tile mode keeps
         * everything past the radius transparent. A center such as w*1.05 lies beyond the right
         * edge, so only part of that glow is visible.
         */
        val decorBrushes: List<(width: Float, height: Float) -> Brush> = listOf(
            // 左上：粉色
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x20FF9AA2), Color(0x00FFFFFF)),
                center = Offset(w * 0.08f, h * 0.05f),
                radius = w * 0.55f
            )},
            // 右上：紫色
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x1CA18CD1), Color(0x00FFFFFF)),
                center = Offset(w * 0.95f, h * 0.10f),
                radius = w * 0.50f
            )},
            // 右中：淡紫
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x18C4B5FD), Color(0x00FFFFFF)),
                center = Offset(w * 1.05f, h * 0.45f),
                radius = w * 0.45f
            )},
            // 左下：黄色
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x14FFD580), Color(0x00FFFFFF)),
                center = Offset(w * 0.0f, h * 0.70f),
                radius = w * 0.55f
            )},
            // 右下：粉色
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x16FBCFE8), Color(0x00FFFFFF)),
                center = Offset(w * 1.0f, h * 0.95f),
                radius = w * 0.55f
            )}
        )
    }

    // ── Splash 页（启动页） ───────────────────────────────────────────────────
    object Splash {
        /**
         * The two brand colors are opaque, and nothing in this object combines them into a
         * gradient.
         */
        val brandStart       = Color(0xFFFF6B6B)
        val brandEnd         = Color(0xFFC86DD7)
        val textPrimary      = Color(0xFF2D2D3A)
        val textSecondary    = Color(0xFFA0A0B0)

        /**
         * These factories have the same shape as Ambient.decorBrushes, but their centers sit
         * exactly on the four corners, so only a quarter of each glow falls inside the canvas.
         * Their alphas are stronger, for example 0x33 ≈ 20% for the pink. With w = 400 the
         * top-left glow reaches 280 px from its corner. Height only places the bottom centers; no
         * radius depends on it.
         */
        val backgroundBrushes: List<(width: Float, height: Float) -> Brush> = listOf(
            // Top-left pink
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x33FF9A9E), Color(0x00FFFFFF)),
                center = Offset(0f, 0f),
                radius = w * 0.70f
            )},
            // Top-right purple
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x28A18CD1), Color(0x00FFFFFF)),
                center = Offset(w, 0f),
                radius = w * 0.55f
            )},
            // Bottom-right magenta
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x25C86DD7), Color(0x00FFFFFF)),
                center = Offset(w, h),
                radius = w * 0.60f
            )},
            // Bottom-left blue
            { w, h -> Brush.radialGradient(
                colors = listOf(Color(0x1E8EC5FC), Color(0x00FFFFFF)),
                center = Offset(0f, h),
                radius = w * 0.50f
            )},
        )
    }

    // ── 登录页（Login Screen） ────────────────────────────────────────────────
    object Login {
        /**
         * The color list stays available beside the ready-made brush, for callers that need the
         * colors rather than a Brush.
         */
        val brandGradientColors  = listOf(Color(0xFF6366F1), Color(0xFFA855F7), Color(0xFFEC4899))
        /**
         * No start or end is given, so Compose spreads the gradient diagonally from the top-left
         * to the bottom-right of the area it paints.
         */
        val brandLinearGradient  = Brush.linearGradient(brandGradientColors)

        /**
         * The text tones run from darkest (primary) to lightest (disabled).
         */
        object Text {
            val primary   = Color(0xFF1F2937)   // gray-800
            val secondary = Color(0xFF374151)   // gray-700
            val tertiary  = Color(0xFF6B7280)   // gray-500
            val link      = Color(0xFF4F46E5)   // indigo-600
            val disabled  = Color(0xFF9CA3AF)
        }

        val checkboxBorder       = Color(0xFFD1D5DB)
        val buttonBorder         = Color(0xFFF3F4F6)
        /**
         * copy keeps the RGB and replaces only the alpha, giving a half-transparent near-white
         * that blends with whatever lies beneath it.
         */
        val buttonBackground     = Color(0xFFF9FAFB).copy(alpha = 0.5f)
    }

    // ── 登录页 V2 ────────────────────────────────────────────────────────────
    object LoginV2 {
        /**
         * Each pair is a stop position from 0 to 1 and its color, with positions in ascending
         * order. The whole dark-to-mauve ramp is packed into the first 27.5%. The last two stops
         * share one color, so everything from 0.275 to 1 is flat. cardGradient below uses the same
         * format and ends the same way, holding near-white from 0.88 onward. Keep positions
         * ascending when you add stops.
         */
        val backgroundGradient: List<Pair<Float, Color>> = listOf(
            0.000f to Color(0xFF130707),
            0.060f to Color(0xFF2B161D),
            0.110f to Color(0xFF472438),
            0.160f to Color(0xFF5F354D),
            0.210f to Color(0xFF754764),
            0.245f to Color(0xFF895675),
            0.275f to Color(0xFF9D678B),
            1.000f to Color(0xFF9D678B)
        )

        // ── 标题文字 ──
        val title        = Color(0xFF3A2330)
        val titleEmboss  = Color(0xFF634B59)
        /**
         * Alpha 0xCC ≈ 80%, so this is white that lets about a fifth of the background show
         * through.
         */
        val helpText     = Color(0xCCFFFFFF)

        // ── 登录卡片 ──
        val cardGradient: List<Pair<Float, Color>> = listOf(
            0.0f to Color(0xFFC283B2),
            0.10f to Color(0xFFCE85BD),
            0.24f to Color(0xFFE3A5D6),
            0.40f to Color(0xFFEEC0E7),
            0.55f to Color(0xFFF8CCED),
            0.70f to Color(0xFFFBE4F6),
            0.88f to Color(0xFFFEFCFD),
            1.0f to Color(0xFFFEFCFD)
        )
        
        // ── 输入框 ──
        val inputBackground        = Color(0xFFFFF0FB)
        /**
         * This differs only slightly from inputBackground, so focus changes the field's shade just
         * a little.
         */
        val inputBackgroundFocused = Color(0xFFFFF2FD)
        val inputIcon              = Color(0xFF7A5A6E)
        val inputText              = Color(0xFF2B1620)
        val inputPlaceholder       = Color(0xFFA98FA0)
        /**
         * The same near-black literal is repeated for buttonBackground, socialCircle and
         * checkboxChecked. Each is its own value and must be changed separately.
         */
        val inputCursor            = Color(0xFF030102)
        
        // ── 辅助链接 ──
        val quickLink       = Color(0xFF6B5563)
        /**
         * quickLink and helperText are two close muted tones kept apart so each can be tuned on
         * its own.
         */
        val helperText      = Color(0xFF7E6675)

        // ── 登录按钮 ──
        val buttonBackground = Color(0xFF030102)
        /**
         * The button text is opaque white on the near-black buttonBackground.
         */
        val buttonText       = Color(0xFFFFFFFF)

        // ── 社交图标 ──
        val socialCircle = Color(0xFF030102)
        /**
         * The social circles share the button's near-black with a white icon.
         */
        val socialIcon   = Color(0xFFFFFFFF)

        // ── 协议 ──
        val agreementText    = Color(0xFF6E5563)
        /**
         * The agreement link is the only blue in this object, which sets it apart from the mauve
         * agreementText.
         */
        val agreementLink    = Color(0xFF2E6BE6)
        val checkboxBorder   = Color(0xFFC9A9BD)
        val checkboxChecked  = Color(0xFF030102)
    }

    // ── 短信登录页（Phone Login Screen） ──────────────────────────────────────
    object PhoneLogin {
        /**
         * These are the same three colors as Login's list, repeated as a separate list.
         */
        val brandGradientColors = listOf(Color(0xFF6366F1), Color(0xFFA855F7), Color(0xFFEC4899))
        val brandLinearGradient = Brush.linearGradient(brandGradientColors)

        /**
         * checkboxBorder, homeIndicator and InputField.border all hold the same zinc-200 literal.
         */
        val checkboxBorder   = Color(0xFFE4E4E7)
        val checkboxChecked  = Color(0xFFA855F7)
        val homeIndicator    = Color(0xFFE4E4E7)

        object InputField {
            // Focus changes only the border color here; the background stays the same.
            val background  = Color(0xFFFAFAFA)   // zinc-50
            val border      = Color(0xFFE4E4E7)   // zinc-200
            val focusBorder = Color(0xFFC084FC)   // purple-400
        }

        object Button {
            /**
             * Alpha 0x66 ≈ 40% purple, meant for the shadow of the enabled button.
             */
            val activeShadowColor  = Color(0x66A855F7)
            val disabledBackground = Color(0xFFF4F4F5)
            val disabledText       = Color(0xFFA1A1AA)
            val activeText         = Color(0xFFFFFFFF)
        }

        object QuickLogin {
            /**
             * In this object qqColor equals the indigo brand start, while PasswordLogin and
             * Register use a different blue for QQ.
             */
            val wechatColor      = Color(0xFF07C160)
            val qqColor          = Color(0xFF6366F1)
            val appleColor       = Color(0xFF000000)
            val defaultBackground = Color(0xFFFAFAFA)
            val defaultBorder     = Color(0xFFF4F4F5)
            val defaultIconTint   = Color(0xFFA1A1AA)
            val sectionLabel      = Color(0xFFD4D4D8)
        }

        object Text {
            /**
             * tertiary and disabled share one value here.
             */
            val primary     = Color(0xFF18181B)   // zinc-900
            val tertiary    = Color(0xFFA1A1AA)   // zinc-400
            val link        = Color(0xFF9333EA)   // purple-600
            val disabled    = Color(0xFFA1A1AA)
        }
    }

    // ── 密码登录页（Password Login Screen） ───────────────────────────────────
    object PasswordLogin {
        /**
         * Unlike the other login screens, this gradient starts from blue (3B82F6) instead of
         * indigo.
         */
        val brandGradientColors = listOf(Color(0xFF3B82F6), Color(0xFFA855F7), Color(0xFFEC4899))
        val brandLinearGradient = Brush.linearGradient(brandGradientColors)

        val passwordToggleTint  = Color(0xFF9CA3AF)
        val rememberCheckBorder = Color(0xFFE5E7EB)
        val rememberCheckChecked = Color(0xFFA855F7)
        val dividerColor        = Color(0xFFF3F4F6)
        val dividerText         = Color(0xFF9CA3AF)
        /**
         * Both values share the same RGB: the background is at half alpha and the border is
         * opaque, so the border reads slightly stronger.
         */
        val bottomBackground    = Color(0xFFF9FAFB).copy(alpha = 0.5f)
        val bottomBorder        = Color(0xFFF9FAFB)
        val homeIndicator       = Color(0xFFE5E7EB)

        /**
         * Focus swaps both the border and the icon tint to purple-500; the background does not
         * change on focus.
         */
        object InputField {
            val background  = Color(0xFFF9FAFB)   // gray-50
            val border      = Color(0xFFF3F4F6)   // gray-100
            val focusBorder = Color(0xFFA855F7)   // purple-500
            val iconTint    = Color(0xFF9CA3AF)   // gray-400
            val iconFocusTint = Color(0xFFA855F7) // purple-500
            val placeholder = Color(0xFF9CA3AF)   // gray-400
        }

        object Button {
            /**
             * Alpha 0x4D ≈ 30% purple.
             */
            val shadowColor  = Color(0x4DA855F7)
            val activeText   = Color(0xFFFFFFFF)
        }

        object QuickLogin {
            val wechatColor       = Color(0xFF07C160)
            val qqColor           = Color(0xFF12B7F5)
            val appleColor        = Color(0xFF000000)
            val defaultBackground = Color(0xFFF9FAFB)
            val defaultIconTint   = Color(0xFF9CA3AF)
        }

        object Text {
            val primary     = Color(0xFF111827)   // gray-900
            val secondary   = Color(0xFF6B7280)   // gray-500
            val placeholder = Color(0xFF9CA3AF)
            val link        = Color(0xFFA855F7)   // purple-500
            val disabled    = Color(0xFFD1D5DB)
        }
    }

    // ── 注册页（Register Screen） ─────────────────────────────────────────────
    object Register {
        /**
         * This is the shared indigo-purple-pink trio again, as a separate list and brush.
         */
        val brandGradientColors = listOf(Color(0xFF6366F1), Color(0xFFA855F7), Color(0xFFEC4899))
        val brandLinearGradient = Brush.linearGradient(brandGradientColors)

        val passwordToggleTint = Color(0xFF94A3B8)  // slate-400
        val dividerColor       = Color(0xFFF1F5F9)  // slate-100
        val dividerText        = Color(0xFF94A3B8)  // slate-400
        val checkboxBorder     = Color(0xFFE2E8F0)
        val checkboxChecked    = Color(0xFFA855F7)  // purple-500

        object InputField {
            val background      = Color(0xFFF8FAFC)  // slate-50
            // Unlike the other login screens, this one also tints the field background on focus.
            val focusBackground = Color(0xFFF0F0FF)
            val border          = Color(0xFFE2E8F0)  // slate-200
            val focusBorder     = Color(0xFFA855F7)  // purple-500
            val iconTint        = Color(0xFF94A3B8)  // slate-400
            val iconFocusTint   = Color(0xFFA855F7)  // purple-500
            // The phone-prefix text and border reuse the slate tones of the icon and border.
            val phonePrefixText   = Color(0xFF94A3B8) // slate-400
            val phonePrefixBorder = Color(0xFFE2E8F0) // slate-200
        }

        object Button {
            /**
             * The same 30% purple shadow as PasswordLogin, with slate colors for the disabled
             * state.
             */
            val shadowColor        = Color(0x4DA855F7)
            val activeText         = Color(0xFFFFFFFF) // white
            val disabledBackground = Color(0xFFF1F5F9) // slate-100
            val disabledText       = Color(0xFF94A3B8) // slate-400
        }

        object QuickLogin {
            val wechatColor      = Color(0xFF07C160)
            val qqColor          = Color(0xFF12B7F5)
            val appleColor       = Color(0xFF000000)
            val defaultBackground = Color(0xFFF8FAFC)
            val defaultBorder    = Color(0xFFF1F5F9) // slate-100
            val defaultIconTint  = Color(0xFF94A3B8)
        }

        object Text {
            val primary      = Color(0xFF0F172A)   // slate-900
            val secondary    = Color(0xFF64748B)   // slate-500
            val inputLabel   = Color(0xFF334155)   // slate-700
            val placeholder  = Color(0xFF94A3B8)   // slate-400
            val link         = Color(0xFFA855F7)   // purple-500
            val disabled     = Color(0xFFCBD5E1)
            /**
             * error is the only red in the Register text set.
             */
            val error        = Color(0xFFEF4444)   // red-500
        }

        /**
         * The SMS-code button has a pink palette, and disabledText switches it to slate.
         */
        object SmsCode {
            val buttonText       = Color(0xFFEC4899)  // pink-500
            val buttonBackground = Color(0xFFFCE7F3)  // pink-100
            val buttonBorder     = Color(0xFFFBCFE8)  // pink-200
            val disabledText     = Color(0xFFCBD5E1)  // slate-300
        }
    }

    // ── 主导航（Bottom Nav）────────────────────────────────────────────────────
    object Main {
        /**
         * copy keeps white and sets alpha to 0.8, so 20% of the content behind the bar shows
         * through.
         */
        val navBarBackground  = Color.White.copy(alpha = 0.8f)  // white/80
        val navBarBorder      = Color(0xFFF1F5F9)  // slate-100
        /**
         * tabActive and tabTextActive share a value, as do the inactive pair. Each is separate, so
         * icon and label can be recolored independently.
         */
        val tabActive         = Color(0xFFB886F8)  // purple
        val tabInactive       = Color(0xFF94A3B8)
        val tabTextInactive   = Color(0xFF94A3B8)
        val tabTextActive     = Color(0xFFB886F8)
        val homeIndicator     = Color(0xFFE5E7EB)  // gray-200
    }

    // ── 对话列表页（Conversation List Screen）────────────────────────────────
    object ConversationList {
        val background = Color(0xFFF8FAFC)  // slate-50

        /**
         * No startY or endY is given, so the gradient spans the full height it is drawn in. Five
         * colors without positions are spaced evenly at 0, 0.25, 0.5, 0.75 and 1. Alpha falls 0x66
         * (40%) → 0x4D (30%) → 0x33 (20%) → 0x14 (≈8%) → 0, so the top band fades out by the
         * bottom edge.
         */
        val topDecorativeGradient = Brush.verticalGradient(
            listOf(
                Color(0x66FFD9B8),
                Color(0x4DFFC1B2),
                Color(0x33FFB3C7),
                Color(0x14FFE4E1),
                Color(0x00FFFFFF)
            )
        )

        object Text {
            val primary    = Color(0xFF1E293B)   // slate-800
            val secondary  = Color(0xFF475569)
            val body       = Color(0xFF94A3B8)   // slate-400
            val time       = Color(0xFF94A3B8)
            val title      = Color(0xFF1E293B)
        }

        /**
         * This gradient runs diagonally with three evenly spaced opaque pastels.
         */
        val notificationGradient = Brush.linearGradient(listOf(
            Color(0xFFE0E7FF), // indigo-100
            Color(0xFFFAE8FF), // fuchsia-50
            Color(0xFFE0F2FE)  // sky-100
        ))
        /**
         * White at 60% alpha, so the notification gradient shows through the icon background.
         */
        val notificationIconBg     = Color.White.copy(alpha = 0.6f)
        val notificationActionText = Color(0xFF9333EA)

        val onlineDot       = Color(0xFF4ADE80)
        val groupTagBg      = Color(0xFFEFF6FF)
        val groupTagText    = Color(0xFF3B82F6)

        /**
         * The badge gradient is a two-color diagonal from indigo to pink, paired with white badge
         * text.
         */
        val badgeGradient = Brush.linearGradient(listOf(
            Color(0xFF818CF8),  // indigo-400
            Color(0xFFF472B6)   // pink-400
        ))
        val badgeText      = Color(0xFFFFFFFF)

        val pinIcon        = Color(0xFFCBD5E1)
        val readReceipt    = Color(0xFF60A5FA)
        val unreadDot      = Color(0xFFF87171)
        val cardHoverBg    = Color(0xFFFFFFFF)
        val headerButtonBg = Color(0xFFF8FAFC)
        /**
         * Half-alpha slate-50 sets pinned cards apart from the opaque cardHoverBg.
         */
        val pinnedCardBg   = Color(0xFFF8FAFC).copy(alpha = 0.5f)
        val avatarHeart    = Color(0xFFF472B6)
    }

    // ── 好友信息页（Friend Profile Screen）──────────────────────────────────────
    object FriendProfile {
        /**
         * Stops fall at 0, 0.5 and 1. The two 10% tints (0x1A) blend into opaque white over the
         * lower half, so the bottom edge matches cardBg.
         */
        val diffusionGradient = Brush.verticalGradient(
            colors = listOf(
                Color(0x1AFB7185),
                Color(0x1A8B5CF6),
                Color(0xFFFFFFFF)
            )
        )
        /**
         * Black rises from transparent to 0x22 ≈ 13% at mid-height to 0x55 ≈ 33% at the bottom,
         * darkening the lower part of the hero.
         */
        val heroOverlayGradient = Brush.verticalGradient(
            colors = listOf(
                Color(0x00000000),
                Color(0x22000000),
                Color(0x55000000)
            )
        )
        /**
         * This mirrors heroOverlayGradient: 0x73 ≈ 45% black at the top fades to clear, darkening
         * the top edge instead.
         */
        val heroTopGradient = Brush.verticalGradient(
            colors = listOf(
                Color(0x73000000),
                Color(0x33000000),
                Color(0x00000000)
            )
        )
        /**
         * The back button background is 20% black behind an opaque white icon.
         */
        val backButtonBg = Color(0x33000000)
        val backButtonIcon = Color(0xFFFFFFFF)
        val heroName = Color(0xFFFFFFFF)
        /**
         * White at 80% alpha, dimmer than the opaque heroName.
         */
        val heroMeta = Color(0xFFFFFFFF).copy(alpha = 0.8f)
        val genderBadgeBg = Color(0xFFEC4899)
        val genderBadgeIcon = Color(0xFFFFFFFF)
        val cardBg = Color(0xFFFFFFFF)
        /**
         * This is a plain Int with no unit attached, so callers must convert it to whatever size
         * type they use.
         */
        val cardTopRadius = 30

        object Text {
            val primary     = Color(0xFF1F2937)
            val statNumber  = Color(0xFF111827)
            val statLabel   = Color(0xFF9CA3AF)
            val body        = Color(0xFF6B7280)
            val tag         = Color(0xFF6B7280)
        }

        object Tag {
            val background = Color(0xFFF3F4F6)
            val text       = Color(0xFF6B7280)
        }

        object ActionBar {
            val chatBg   = Color(0xFFF3F4F6)
            val chatText = Color(0xFF111827)
            val callBg   = Color(0xFFFDF2F8)
            val callIcon = Color(0xFFEC4899)
        }

        /**
         * Alpha 0x33 = 20% of the button's own indigo is used for the shadow.
         */
        object FollowButton {
            val background   = Color(0xFF6366F1)
            val text         = Color(0xFFFFFFFF)
            val shadowColor  = Color(0x336366F1)
        }
    }

    // ── 群聊信息页（Group Profile Screen）────────────────────────────────────────
    object GroupProfile {
        /**
         * The screen background is slate-100 with white cards and top and bottom bars on it.
         */
        val screenBg        = Color(0xFFF1F5F9)
        val cardBg          = Color(0xFFFFFFFF)
        val topBarBorder    = Color(0xFFF3F4F6)  // gray-100
        val topBarBg        = Color(0xFFFFFFFF)
        val topBarIconTint  = Color(0xFF9CA3AF)  // gray-400
        val topBarTitle     = Color(0xFF1F2937)

        val avatarBg        = Color(0xFFFCE7F3)
        val avatarIcon      = Color(0xFFEC4899)

        val addMemberBg     = Color(0xFFF9FAFB)
        val addMemberBorder = Color(0xFFE5E7EB)  // gray-200
        val addMemberIcon   = Color(0xFFD1D5DB)

        val bottomBarBorder = Color(0xFFF3F4F6)
        val bottomBarBg     = Color(0xFFFFFFFF)

        object Text {
            val primary      = Color(0xFF1F2937)
            val secondary    = Color(0xFF6B7280)
            val tertiary     = Color(0xFF9CA3AF)
            val memberLabel  = Color(0xFF6B7280)
        }

        // 话题卡片（蓝色）
        object TopicBlue {
            /**
             * The blue and pink topic objects have the same four roles, so switching a card's
             * theme means swapping one object for the other.
             */
            val background = Color(0xFFEFF6FF)
            val border     = Color(0xFFDBEAFE)
            val title      = Color(0xFF2563EB)
            val meta       = Color(0xFF60A5FA)
        }

        // 话题卡片（粉色）
        object TopicPink {
            val background = Color(0xFFFDF2F8)
            val border     = Color(0xFFFBCFE8)
            val title      = Color(0xFFDB2777)
            val meta       = Color(0xFFF472B6)
        }

        object JoinButton {
            /**
             * A diagonal gradient from pink to purple, with a 20% purple shadow (alpha 0x33).
             */
            val gradient    = Brush.linearGradient(listOf(Color(0xFFEC4899), Color(0xFF9333EA)))
            val text        = Color(0xFFFFFFFF)
            val shadowColor = Color(0x339333EA)
        }
    }

    // ── PC 登录确认页（PC Login Confirm Screen）──────────────────────────────────
    object PcLoginConfirm {
        // 品牌渐变（靛蓝 → 紫 → 粉）
        val brandGradientColors = listOf(Color(0xFF6366F1), Color(0xFFA855F7), Color(0xFFEC4899))
        /**
         * This is the shared brand trio as a diagonal brush. The icon background colors below are
         * kept only as a list, with no brush built.
         */
        val brandLinearGradient = Brush.linearGradient(brandGradientColors)

        // 图标背景渐变（淡靛蓝 → 淡紫）
        val iconBgGradientColors = listOf(Color(0xFFEEF2FF), Color(0xFFF5F3FF))

        object Text {
            val primary   = Color(0xFF111827)   // gray-900
            val secondary = Color(0xFF6B7280)   // gray-500
            val tertiary  = Color(0xFF9CA3AF)   // gray-400
        }

        object Card {
            val background = Color(0xFFFFFFFF)            // white
            /**
             * Alpha 0x1A ≈ 10% black, used as the card's shadow tint.
             */
            val shadow     = Color(0x1A000000)            // black/10
        }

        object Button {
            val activeShadowColor  = Color(0x66A855F7)    // purple-500/40
            /**
             * The disabled state uses light indigo tones.
             */
            val disabledBackground = Color(0xFFE0E7FF)    // indigo-100
            val disabledText       = Color(0xFFA5B4FC)    // indigo-300
        }

        object Icon {
            /**
             * The monitor icon reuses indigo-500, the first brand color, as its own literal.
             */
            val monitor = Color(0xFF6366F1)  // indigo-500
            val back    = Color(0xFF374151)  // gray-700
        }
    }
}
