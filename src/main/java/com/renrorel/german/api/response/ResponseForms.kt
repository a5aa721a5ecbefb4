/*
 * Each property reads the response field on every access, so a null from the server comes through
 * as null.
 */
package com.renrorel.german.api.response

/*
 * The fields of UploadVideoAuthResponse (named as the server sends them) under the names callers read.
 */

val UploadVideoAuthResponse.videoId: String? get() = VideoId

val UploadVideoAuthResponse.uploadAddress: String? get() = UploadAddress

val UploadVideoAuthResponse.uploadAuth: String? get() = UploadAuth
