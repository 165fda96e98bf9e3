/*
 * Decides whether an unauthenticated client may send a request, from its path and HTTP method, and
 * picks a hint to show for a blocked one. isAllowed strips the query and fragment through
 * normalizePath, then checks in a fixed order: exemptions first, then the method, then the
 * personal-path denials, then the public allowances, so a denial entry beats a broader allowed
 * prefix. hintFor matches the path on its own and shares no state with isAllowed.
 */
package com.telravo.app.core.ui.guest

/**
 * 游客（未登录）请求白名单：
 * - 认证、验证码接口始终放行，非 GET 请求一律拒绝。
 * - 商城、团购、圈子的个人接口直接拒绝，其余仅放行公开前缀。
 */
object GuestRequestPolicy {

    private val allowedGetPrefixes = listOf(
        "/app/config",
        "/app/miniprogram/list",
        "/agreements",
        "/chat_extensions",
        "/shop/categories",
        "/shop/search-hints",
        "/shop/goods",
        "/shop/merchants",
        "/shop/user",
        "/shop/comments",
        "/circle/posts",
        "/circle/video-feed",
        "/circle/comments",
        "/ai/role/plaza"
    )

    private val shopPersonalPrefixes = listOf(
        "/shop/comments/my",
        "/shop/notices",
        "/shop/addresses",
        "/shop/cart",
        "/shop/orders",
        "/shop/after-sales",
        "/shop/sub-orders",
        "/shop/service",
        "/shop/merchant"
    )

    private const val GROUPBUY_PREFIX = "/groupbuy"

    private val groupbuyPersonalPrefixes = listOf(
        "/groupbuy/search",
        "/groupbuy/my-",
        "/groupbuy/orders",
        "/groupbuy/coupons",
        "/groupbuy/vouchers",
        "/groupbuy/refunds",
        "/groupbuy/addresses",
        "/groupbuy/favorites",
        "/groupbuy/notifications",
        "/groupbuy/service",
        "/groupbuy/reviews/my"
    )

    private val circlePersonalPrefixes = listOf(
        "/circle/my",
        "/circle/favorites",
        "/circle/view-history",
        "/circle/bids/my"
    )

    /**
     * Order matters: "/shop/comments/my" is denied by the shop list before "/shop/comments" can
     * allow it. A path with no leading slash, such as an absolute URL, is allowed for any method.
     */
    fun isAllowed(url: String, method: String): Boolean {
        val path = normalizePath(url)
        if (!path.startsWith("/")) return true
        if (path == "/auth" || path.startsWith("/auth/")) return true
        if (path == "/captcha" || path.startsWith("/captcha/")) return true
        if (!method.equals("get", ignoreCase = true)) return false
        // Shop entries match whole segments, so "/shop/merchants/1" is not caught by
        // "/shop/merchant". The groupbuy and circle entries below match raw prefixes, so
        // "/groupbuy/my-" catches "/groupbuy/my-orders".
        if (shopPersonalPrefixes.any { path == it || path.startsWith("$it/") }) return false
        if (groupbuyPersonalPrefixes.any { path == it || path.startsWith(it) }) return false
        if (circlePersonalPrefixes.any { path == it || path.startsWith(it) }) return false
        if (path == GROUPBUY_PREFIX || path.startsWith("$GROUPBUY_PREFIX/")) return true
        return allowedGetPrefixes.any { path == it || path.startsWith("$it/") }
    }

    fun hintFor(url: String): String? {
        val path = url.substringBefore('?')
        return when {
            // The first matching branch wins, so "/friend/search" gives the friend hint, not the
            // search one. Paths that match no branch give null. Only the query is stripped here,
            // not the fragment.
            path.startsWith("/friend/search") || path.startsWith("/friend/apply") -> GuestAction.AddFriend.hint
            "/like" in path || "/favorite" in path -> GuestAction.Like.hint
            "/comments" in path -> GuestAction.Comment.hint
            "/orders" in path || "/cart" in path -> GuestAction.Order.hint
            "/search" in path -> GuestAction.Search.hint
            path.startsWith("/wallet") || path.startsWith("/balance") -> GuestAction.Wallet.hint
            path.startsWith("/shop/service") -> GuestAction.Chat.hint
            path.startsWith("/mine") -> GuestAction.Profile.hint
            else -> null
        }
    }

    private fun normalizePath(url: String): String =
        url.substringBefore('?').substringBefore('#')
}
