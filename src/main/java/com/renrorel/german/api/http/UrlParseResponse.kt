/*
 * Serializable holder for a parsed URL's title, image URL and description; getTitle strips every
 * newline when read, so "a\nb" returns "ab".
 */
package com.renrorel.german.api.http

import java.io.Serializable

class UrlParseResponse : Serializable{

    fun getTitle(): String {
        return title.replace("\n","")
    }

    fun getImageUrl(): String? {
        return image_url
    }

    fun getDescText() : String? {
        return desc
    }

    private var title: String = ""

    private var titleFormat: String = ""

    private var image_url: String? = null

    var desc: String? = null
}
