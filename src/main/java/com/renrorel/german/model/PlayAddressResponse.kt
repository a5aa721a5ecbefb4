/*
 * Models a play-address reply on top of BaseResponse, with a nested list of per-stream entries.
 * The nested types sit in the companion object, so they are named as
 * PlayAddressResponse.Companion.Playinfo and so on, and all of them are Serializable. Private
 * fields have no accessors, so other classes cannot read them directly.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.base.BaseResponse
import java.io.Serializable

class PlayAddressResponse : BaseResponse() {
    /**
     * Read-only with a default of 3600, so Kotlin code cannot reassign it.
     */
    val AuthTimeout: Int = 3600
    private var RequestId: String? = null
    private var VideoBase: VideoBase? = null
    /**
     * Null when the reply has no list, so callers must null-check both this and its PlayInfo
     * before reading URLs.
     */
    var PlayInfoList: Playinfolist? = null

    companion object {

        class VideoBase : Serializable {
            private var CreationTime: String? = null
            private var Duration: String? = null
            private var Status: String? = null
            private var CoverURL: String? = null
            private var Title: String? = null
            private var MediaType: String? = null
            private var VideoId: String? = null
        }

        class Playinfolist : Serializable {
            var PlayInfo: MutableList<Playinfo>? = null
        }

        class Playinfo : Serializable {
            private var Bitrate: String? = null
            private var Definition: String? = null
            private var Duration: String? = null
            private var Encrypt: Int = 0
            private var Height: Int = 0
            private var Fps: String? = null
            private var Format: String? = null
            private var JobId: String? = null
            /**
             * The only public field of a stream entry, and it may be null.
             */
            var PlayURL: String? = null
            private var PreprocessStatus: String? = null
            private var Size: Int = 0
            private var StreamType: String? = null
            private var Width: Int = 0
        }
    }


}
