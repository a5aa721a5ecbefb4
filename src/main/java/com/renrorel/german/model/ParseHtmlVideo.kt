/*
 * Serializable video record holding a client type, source URL, URL and HTML, compared by value.
 * Gson maps the JSON key client_type onto clientType, and the other fields bind by their own
 * names.
 */
package com.renrorel.german.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ParseHtmlVideo(@SerializedName("client_type") private val clientType: Int,
                     private var source_url: String,
                     private var url: String,
                     private val html: String) : Serializable {
    /**
     * Two instances are equal only when all four fields match, and the same reference returns true
     * at once.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ParseHtmlVideo) return false

        if (clientType != other.clientType) return false
        if (source_url != other.source_url) return false
        if (url != other.url) return false
        if (html != other.html) return false

        return true
    }

    /**
     * Mixes the same four fields that equals checks, using factor 31, so equal objects get equal
     * hashes.
     */
    override fun hashCode(): Int {
        var result = clientType.hashCode()
        result = 31 * result + source_url.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + html.hashCode()
        return result
    }

    override fun toString(): String {
        return "ParseHtmlVideo(clientType=$clientType, source_url=$source_url, url=$url, html=$html)"
    }
}
