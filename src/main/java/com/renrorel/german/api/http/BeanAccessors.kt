package com.renrorel.german.api.http

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */

val UrlParseResponse.title: String get() = getTitle()
