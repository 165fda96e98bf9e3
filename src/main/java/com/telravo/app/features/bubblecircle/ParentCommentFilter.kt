/*
 * Function-typed predicate matching comments whose id equals the parent comment's id.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CircleCommentItem

/**
 * 匹配与父评论 id 相同的评论
 */
private class ParentCommentFilter(private val parent: CircleCommentItem) : (CircleCommentItem) -> Boolean {
    override fun invoke(comment: CircleCommentItem): Boolean = comment.id == parent.id
}
