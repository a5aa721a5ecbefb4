/*
 * Adapts a BehaviorSubject into a Kotlin function: each JoinUI passed in is emitted, and the
 * subject replays the latest one to new subscribers.
 */
package com.renrorel.german.ui.home.coterie.feed

import io.reactivex.subjects.BehaviorSubject

internal class JoinUIObserver(private val subject: BehaviorSubject<NewCoteriePreviewActivity.Companion.JoinUI>) : Function1<NewCoteriePreviewActivity.Companion.JoinUI, Unit> {
    override fun invoke(joinUI: NewCoteriePreviewActivity.Companion.JoinUI) {
        subject.onNext(joinUI)
    }

}
