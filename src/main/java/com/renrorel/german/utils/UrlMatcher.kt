/*
 * Checks a link string against hosts and path segments collected beforehand, and reads named
 * segment values out of it. The builder calls append to lists, so their call order is the segment
 * order. match parses the link and rejects it on a missing or unknown host, a different segment
 * count or a differing fixed segment; otherwise it returns every parameter value by name.
 */
package com.renrorel.german.utils

import android.net.Uri

/**
 * Matches the app's own links (AppUtilsKt's deep-link parsers): a link matches when its host is
 * one of [hosts] and its path is exactly the segments given, in order, by [paths] (fixed names)
 * and [pathParam] (one segment of any value, read back by name with [Result.getParam]). Empty
 * names stand for no segment, so `paths("")` matches the bare host. The query is not looked at.
 */
class UrlMatcher {

    /**
     * Any entry may match, and case is ignored; repeated hosts calls add to the list.
     */
    private val hosts = mutableListOf<String>()

    /** A fixed segment, or a named parameter when [isParam]. */
    private class Segment(val name: String, val isParam: Boolean)

    /**
     * Entry i must line up with the link's i-th path segment.
     */
    private val segments = mutableListOf<Segment>()

    fun hosts(vararg hosts: String): UrlMatcher {
        this.hosts.addAll(hosts)
        return this
    }

    fun paths(vararg paths: String): UrlMatcher {
        // So paths("a", "") adds one fixed segment, and paths("") adds none.
        paths.filter { it.isNotEmpty() }.forEach { segments.add(Segment(it, false)) }
        return this
    }

    fun pathParam(name: String): UrlMatcher {
        segments.add(Segment(name, true))
        return this
    }

    fun match(url: String?): Result {
        val uri = try {
            Uri.parse(url ?: return Result(null))
        } catch (e: Exception) {
            return Result(null)
        }
        val host = uri.host ?: return Result(null)
        // A host given with its port (a local test server) matches the link's authority.
        if (hosts.none { it.equals(host, true) || it.equals(uri.authority, true) }) {
            return Result(null)
        }
        // Example: paths("topic").pathParam("id") on host/topic/42 sees two segments, so id maps
        // to "42"; host/topic/42/x has three segments and is unmatched.
        val pathSegments = uri.pathSegments ?: emptyList<String>()
        if (pathSegments.size != segments.size) {
            return Result(null)
        }
        val params = mutableMapOf<String, String>()
        segments.forEachIndexed { index, segment ->
            val value = pathSegments[index]
            if (segment.isParam) {
                // A name used twice keeps the later value.
                params[segment.name] = value
            } else if (segment.name != value) {
                return Result(null)
            }
        }
        // An empty map still means matched, as for a bare-host matcher.
        return Result(params)
    }

    /** The outcome of [match]: the path parameters by name, or no match. */
    class Result(private val params: Map<String, String>?) {

        fun isMatched(): Boolean = params != null

        fun getParam(name: String): String? = params?.get(name)
    }
}
