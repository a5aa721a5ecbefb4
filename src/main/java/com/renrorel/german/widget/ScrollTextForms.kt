/*
 * Extension aliases over ScrollText, each passing its arguments on unchanged: showText and
 * setNumber call showLike, scrollUp and updateNumber call animateLike, and scrollDown and
 * revertNumber call animateUnlike.
 */
package com.renrorel.german.widget

/*
 * The names the like bars (topic detail, comment detail, comment cards) call ScrollText by:
 * show the count at once, roll it up when liked, down when unliked, and ask whether it shows the
 * liked state (null before the first show).
 */

fun ScrollText.showText(like: String, likeColor: Int, toLike: Boolean) = showLike(like, likeColor, toLike)

fun ScrollText.setNumber(like: String, likeColor: Int, toLike: Boolean) = showLike(like, likeColor, toLike)

fun ScrollText.scrollUp(like: String, likeColor: Int) = animateLike(like, likeColor)

fun ScrollText.updateNumber(like: String, likeColor: Int) = animateLike(like, likeColor)

fun ScrollText.scrollDown(unlike: String, unlikeColor: Int) = animateUnlike(unlike, unlikeColor)

fun ScrollText.revertNumber(unlike: String, unlikeColor: Int) = animateUnlike(unlike, unlikeColor)

/**
 * Only reads liked and never changes the shown state.
 */
fun ScrollText.isLiked(): Boolean? = liked
