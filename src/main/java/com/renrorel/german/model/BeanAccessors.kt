package com.renrorel.german.model

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */

val Counter.count: Int get() = getCount()

val ListItem.index: Int get() = getIndex()

val ListItem.text: String get() = getText()

val ListItem.type: ListType get() = getType()

var MenuItem2.badge: String
    get() = getBadge()
    set(value) = setBadge(value)

val MenuItem2.icon: Int? get() = getIcon()

val MenuItem2.text: String get() = getText()

val ParseHtmlVideoResponse.cover: String get() = getCover()

val ParseHtmlVideoResponse.headers: Map<String, String>? get() = getHeaders()

val ParseHtmlVideoResponse.saveUrl: String get() = getSaveUrl()

var ParseHtmlVideoResponse.title: String
    get() = getTitle()
    set(value) = setTitle(value)

val ParseHtmlVideoResponse.videoUrl: String get() = getVideoUrl()

val SearchKeyword.keyword: String get() = getKeyword()

val TitleColor.color: Int? get() = getColor()

var TitleColor.title: String
    get() = getTitle()
    set(value) = setTitle(value)

var ViewStyle.gravity: Int
    get() = getGravity()
    set(value) = setGravity(value)

var ViewStyle.height: Int
    get() = getHeight()
    set(value) = setHeight(value)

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
