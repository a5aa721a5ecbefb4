/*
 * Changes a reply's like state in place, flags it for animation and moves the like count by one.
 */
package com.renrorel.german.extension

import com.renrorel.german.ui.home.coterie.feed.likesCount
import com.renrorel.german.model.CommentReply

/**
 * Returns the same instance, so calls can be chained.
 */
fun CommentReply.like(): CommentReply {
    animator = true
    isLiked = true
    likesCount += 1
    return this
}

fun CommentReply.unLike(): CommentReply {
    animator = true
    isLiked = false
    likesCount -= 1
    return this
}

// The fields above under CommentReply's own names.
private var CommentReply.animator: Boolean
    get() = isAnimator
    set(value) { isAnimator = value }

private var CommentReply.isLiked: Boolean
    get() = liked
    set(value) { liked = value }
