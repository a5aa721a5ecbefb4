/*
 * Gives Kotlin property syntax over Java-style getters and setters. Each property forwards to the
 * accessor or field it names, so reading or writing it behaves exactly like calling that accessor.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */

val ParseHtmlVideoResponse.cover: String get() = getCover()

val ParseHtmlVideoResponse.headers: Map<String, String>? get() = getHeaders()

val ParseHtmlVideoResponse.saveUrl: String get() = getSaveUrl()

var ParseHtmlVideoResponse.title: String
    get() = getTitle()
    set(value) = setTitle(value)

val ParseHtmlVideoResponse.videoUrl: String get() = getVideoUrl()

var ViewStyle.gravity: Int
    get() = getGravity()
    set(value) { setGravity(value) }

var ViewStyle.height: Int
    get() = getHeight()
    set(value) { setHeight(value) }

/**
 * Apply's snake_case fields appear here under camelCase names; getting and setting go straight to
 * the field.
 */
var Apply.newState: String?
    get() = new_state
    set(value) {
        new_state = value
    }

var Apply.lastReplyContent: String?
    get() = last_reply_content
    set(value) {
        last_reply_content = value
    }

val ParsedLink.formatHref: String get() = getFormatHref()

val ParsedLink.formatText: String get() = getFormatText()

/**
 * Read-only, so the replied member can be read through this name but not replaced.
 */
val CommentReply.repliedMember: UserInfo? get() = replied_member

// MenuItem2's fields are readable members now; these two stay for the callers that import them.
var MenuItem2.badge: String
    get() = getBadge()
    set(value) = setBadge(value)

val MenuItem2.text: String get() = getText()
