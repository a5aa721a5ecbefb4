package com.renrorel.german.widget.float_

import com.renrorel.german.ui.course.VideoOperatorView
import io.reactivex.Observable

/*
 * Forms the course float view calls on the player controls and on requests.
 */

/** Whether the video is playing now. */
internal fun VideoOperatorView.isStarted(): Boolean = isStart

/** Runs [onFinally] when the request ends, whatever the outcome. */
internal fun <T> Observable<T>.a(onFinally: () -> Unit): Observable<T> = doFinally(onFinally)
