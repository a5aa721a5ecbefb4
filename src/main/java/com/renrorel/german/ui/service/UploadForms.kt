/*
 * Lowercase read-only views of the response's capitalised fields, each returning the field
 * unchanged, null included.
 */
package com.renrorel.german.ui.service

import com.renrorel.german.api.response.UploadVideoAuthResponse

/*
 * The uploader's names for the video upload credentials.
 */

internal val UploadVideoAuthResponse.uploadAddress: String? get() = UploadAddress

internal val UploadVideoAuthResponse.uploadAuth: String? get() = UploadAuth

internal val UploadVideoAuthResponse.videoId: String? get() = VideoId
