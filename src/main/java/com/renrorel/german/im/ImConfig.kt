/*
 * Holds IM display settings and regular expressions. The image width bounds are computed lazily
 * from the screen width and dp conversion on MyApp.instance. The IM key is read lazily from
 * ConfigManager. Compiled patterns cover URLs and mention, link and bold tags. The lazy values
 * need MyApp.instance ready when they are first read.
 */
package com.renrorel.german.im

import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.MyApp
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth as getScreenWidth
import java.util.regex.Pattern

object ImConfig {
    /**
     * The max width is the screen width minus 176 dp; for example, 1080 px at density 3 gives 1080
     * − 528 = 552.
     */
    fun getMaxImageShowWidth() = MAX_IMAGE_SHOW_WIDTH
    fun getMinImageShowWidth() = MIN_IMAGE_SHOW_WIDTH
    object ImageSizeConfig {
        val maxImageShowWidth get() = MAX_IMAGE_SHOW_WIDTH
        val minImageShowWidth get() = MIN_IMAGE_SHOW_WIDTH
    }
    val imKey: String get() = IM_KEY
    /**
     * Without this JVM name, the property getter would clash with the getUrlPattern() function
     * declared below.
     */
    @get:JvmName("urlPatternValue")
    val urlPattern: Pattern get() = URL_PATTERN
    private const val IM_APP_ID = 0
    private const val IM_ACCOUNT_TYPE = 0
    private const val OSS_ICON_BASE_URL =
        "https://cdn.example/static/icon/"

    // 发消息第一条图片最大的宽度
    val MAX_IMAGE_SHOW_WIDTH: Long by lazy {
        (MyApp.instance.getScreenWidth() - MyApp.instance.dp2px(22F * 2 + 66F * 2)).toLong()
    }

    // 发消息最小的宽度
    val MIN_IMAGE_SHOW_WIDTH: Long by lazy {
        // Converts 64 dp to pixels once, for example 128 at density 2.
        MyApp.instance.dp2px(64F).toLong()
    }

    private val MAX_IMAGE_UPLOAD_WIDTH: Long by lazy {
        1024
    }

    /**
     * The key is read on first access, so configInfo must be loaded by then, and later config
     * changes are not seen.
     */
    val IM_KEY: String by lazy { ConfigManager.configInfo.thirdSdkKey.im_app_key }

    private val URL_PATTERN: Pattern =
        Pattern.compile("http(s)?://(www.)?[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&//=]*)")

    /**
     * Group 1 is the id, group 2 any further attributes before '>', and group 3 the inner text;
     * the tempered dots stop at the first closing tag and stay on one line.
     */
    private val MENTION_PATTERN =
        Pattern.compile("<mention id=\"([^\"]*)\"((?:(?!>).)*?)>((?:(?!</mention>).)*?)</mention>")

    private val LINK_PATTERN =
        Pattern.compile("<a href=\"([^\"]*)\"((?:(?!>).)*?)>((?:(?!</a>).)*?)</a>")

    /**
     * Uses the same groups as LINK_PATTERN, but the text group may span line breaks.
     */
    private val LINK_MULTILINE_PATTERN =
        Pattern.compile("<a href=\"([^\"]*)\"((?:(?!>).)*?)>([\\s\\S]*?)</a>")

    private val BOLD_PATTERN = Pattern.compile("<b>((?:(?!</b>).)*?)</b>")


    fun getUrlPattern() = URL_PATTERN

    fun getMentionPattern() = MENTION_PATTERN

    fun getLinkPattern() = LINK_PATTERN

    fun getBoldPattern() = BOLD_PATTERN
}
