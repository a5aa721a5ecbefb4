/*
 * A thin ViewModel that forwards editor calls to its own TopicEditorRepository. loadTopic and
 * loadDraftNote return Disposables that the caller must dispose, and their results appear in
 * LiveData objects shared by reference with the repository. loadUploadTopic returns a Single that
 * has not been subscribed. The save and delete calls return nothing.
 */
package com.renrorel.german.ui.editor.viewmodel

import com.renrorel.german.BaseViewModel
import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import io.reactivex.disposables.Disposable
import io.reactivex.Single

class TopicEditorViewModel : BaseViewModel() {

    private val repository = TopicEditorRepository()

    private val topicLiveData = repository.topicLiveData
    private val draftTopicLiveData = repository.draftTopicLiveData
    private val draftNoteLiveData = repository.draftNoteLiveData

    /**
     * Returns the repository's topic LiveData object itself, so observers see what fetchTopic
     * sets.
     */
    fun getTopic() = topicLiveData

    fun getDraftNote() = draftNoteLiveData

    fun loadTopic(identifier: String, topicID: String, useMore: Boolean = false, isEdit: Boolean = false): Disposable {
        // The fetched Topic arrives only through getTopic(). The returned Disposable is the way to
        // cancel the request.
        return repository.fetchTopic(identifier, topicID, useMore, isEdit)
    }

    fun loadUploadTopic(groupId: String): Single<UploadTopic> = repository.queryUploadTopic(groupId)

    fun saveDraftTopic(draftTopic: DraftTopic) {
        return repository.saveDraftTopic(draftTopic)
    }

    fun loadDraftNote(activityId: String): Disposable {
        // The note arrives through getDraftNote(), and it is re-emitted whenever the repository's
        // subscription emits.
        return repository.subscribeDraftNote(activityId)
    }

    fun saveDraftNote(draftNote: DraftNote) {
        repository.saveDraftNote(draftNote)
    }

    fun deleteDraftNote(draftNote: DraftNote) {
        repository.deleteDraftNote(draftNote)
    }

    /** Deletes a saved draft, a topic's or a check-in note's. */
    fun deleteDraft(draft: Any) {
        // Any other type matches no branch and nothing is deleted. DraftTopic rows are removed by
        // groupId and DraftNote rows by activityId.
        when (draft) {
            is DraftTopic -> repository.deleteDraftTopic(draft)
            is DraftNote -> repository.deleteDraftNote(draft)
        }
    }


}
