/*
 * Alias extensions on LikeAnimView: setLiked and setState both call updateLikeState, and playLike
 * and playAnim both call playLikeAnimation with the same arguments.
 */
package com.renrorel.german.widget.loading

/*
 * The names the like bars (topic detail, comment detail, comment cards) call LikeAnimView by.
 */

fun LikeAnimView.setLiked(liked: Boolean, color: Int) = updateLikeState(liked, color)

fun LikeAnimView.setState(liked: Boolean, color: Int) = updateLikeState(liked, color)

fun LikeAnimView.playLike(color: Int, progress: Float, block: () -> Unit) = playLikeAnimation(color, progress, block)

fun LikeAnimView.playAnim(color: Int, progress: Float, block: () -> Unit) = playLikeAnimation(color, progress, block)
