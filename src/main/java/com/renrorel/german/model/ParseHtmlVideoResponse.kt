/*
 * Gson-filled result of parsing a video link: cover, page URL, title, video URL, save URL and
 * request headers for playback. Its private JSON-backed fields are read through getters that turn
 * null or empty strings into "". Read-only properties with the JVM names cover, videoUrl and
 * headers wrap those getters.
 */
package com.renrorel.german.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ParseHtmlVideoResponse : Serializable {
    //封面图
    @SerializedName("cover")
    private val coverJson: String? = ""
    //网页显示用的url
    @SerializedName("html_url")
    private var htmlUrl: String? = ""
    //视频标题
    private var title: String? = ""
    // 视频url
    @SerializedName("video_url")
    private val videoUrlJson: String? = ""
    // 保存用的url
    @SerializedName("save_url")
    private val saveUrl: String? = ""
    // 播放视频需要的请求头
    @SerializedName("headers")
    private var headersJson: Map<String, String>? = null

    /* The getters below in the property form the screens read (`response.videoUrl`). */
    @get:JvmName("cover")
    val cover: String get() = getCover()
    @get:JvmName("videoUrl")
    val videoUrl: String get() = getVideoUrl()
    /**
     * Returns a new mutable copy of the headers on each read, or null when none were sent.
     */
    @get:JvmName("headers")
    val headers: MutableMap<String, String>? get() = getHeaders()?.toMutableMap()

    fun getCover(): String = if (coverJson.isNullOrEmpty()) "" else coverJson
    fun setTitle(title: String) {
        this.title = title
    }

    fun getTitle(): String {
        // Reads title once into a local so the null check and the return see the same value.
        val currentTitle = this.title
        return if (currentTitle.isNullOrEmpty()) "" else currentTitle
    }
    fun getHeaders(): Map<String, String>? {
        return headersJson
    }

    fun getVideoUrl(): String = if (videoUrlJson.isNullOrEmpty()) "" else videoUrlJson
    fun getSaveUrl(): String = if (saveUrl.isNullOrEmpty()) "" else saveUrl

}
