/*
 * Extension forwards that give ImageUrlUtils' span builders, and a few model, dialog and share
 * getters, the names the comment and reply views call them by. Each passes its arguments on
 * unchanged and adds no logic, so all behaviour lives in the forwarded methods.
 */
package com.renrorel.german.widget

import android.text.SpannableStringBuilder
import com.renrorel.german.model.CommentReply
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ImageUrlUtils

// The comment/reply views reach ImageUrlUtils' span builders as `TextHighlighter` (import alias) under these names.

internal fun ImageUrlUtils.buildImageLink(color: Int, imageClick: (() -> Unit)?): SpannableStringBuilder =
    buildCommentImageText(color, imageClick)

/**
 * No return type is declared, so callers get whatever buildUserNameSpan returns.
 */
internal fun ImageUrlUtils.buildUserName(identifier: String, user: UserInfo?, isSelected: Boolean) =
    buildUserNameSpan(identifier, user, isSelected)

/**
 * Hands the whole reply to buildReplyPrefix.
 */
internal fun ImageUrlUtils.buildReplyHeader(reply: CommentReply): SpannableStringBuilder = buildReplyPrefix(reply)

/**
 * The LessonComment counterpart of buildReplyHeader.
 */
internal fun ImageUrlUtils.buildLessonCommentHeader(reply: LessonComment): SpannableStringBuilder =
    buildLessonReplyPrefix(reply)

/**
 * The order matches trimLeadingNewlineAndChar: the content first, then the text to trim; a null
 * content is passed on as is.
 */
internal fun ImageUrlUtils.formatText(content: String?, beTrim: String): String = trimLeadingNewlineAndChar(content, beTrim)

/** The author of the comment a reply answers. */
internal val CommentReply.commentAuthor: UserInfo? get() = comment_author

/** The link as an HTML anchor (ParsedLink.getFormatText()). */
internal val com.renrorel.german.model.ParsedLink.formatText: String get() = getFormatText()

/** The list of a [com.renrorel.german.widget.dialog.ListDialog] (its adapter). */
internal val com.renrorel.german.widget.dialog.ListDialog.listAdapter: com.werb.library.MoreAdapter get() = getAdapter()

/** The share dialog's first row (social targets). */
internal fun com.renrorel.german.proxy.ShareTo.ShareToGroups.primaryGroup() = firstGroup()

/** The share dialog's second row (image and link actions). */
internal fun com.renrorel.german.proxy.ShareTo.ShareToGroups.secondaryGroup() = secondGroup()
