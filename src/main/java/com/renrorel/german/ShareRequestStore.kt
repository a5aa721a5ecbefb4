/*
 * Keeps nothing itself: the observable is handed to ForegroundTracker under the key and is not
 * subscribed here.
 */
package com.renrorel.german

import com.renrorel.german.api.response.ShareTopicNoteReponse
import io.reactivex.Observable
import retrofit2.Response

/** The share requests that wait until the app comes back from the share (ForegroundTracker keeps them). */
object ShareRequestStore {
    fun save(key: String, request: Observable<Response<ShareTopicNoteReponse>>) =
        ForegroundTracker.putPendingRequest(key, request)
}
