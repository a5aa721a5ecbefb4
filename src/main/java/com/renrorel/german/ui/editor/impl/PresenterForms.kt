/*
 * Each extension forwards straight to the member it is named for and adds no state, so properties
 * read and write the receiver's own fields. The one exception is getUploadAuth, which replaces a
 * null title or description with an empty string before calling requestUploadAuth. The other
 * arguments pass through unchanged.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.AreaDetailStore
import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.api.response.UploadVideoAuthResponse
import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.model.Error
import com.renrorel.german.model.Label
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.LabelRepository
import com.renrorel.german.network.req.UploadRequests
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.widget.NewToast
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Response

/*
 * The names the editor presenters call things by, for members that exist under other names.
 */

/** The punch note drafts, kept by activity id. */
internal fun TopicEditorRepository.queryDraft(activityId: String): Single<DraftNote> = queryDraftNote(activityId)

/**
 * The draft object is passed as is; deleteDraftsByActivityId instead removes by the activity id,
 * the same key queryDraft looks drafts up by.
 */
internal fun TopicEditorRepository.saveDraft(draftNote: DraftNote) = saveDraftNote(draftNote)

internal fun TopicEditorRepository.deleteDraft(draftNote: DraftNote) = deleteDraftNote(draftNote)

internal fun TopicEditorRepository.deleteDraftsByActivityId(activityId: String) = deleteDraftNoteById(activityId)

/** What a punch activity requires of a note (0: not required): text, a recording, an image, a video. */
internal val SpaceActivity.requiredText: Int
    get() = noteRuleWord

/**
 * Each rule is read from the activity on every access, so a caller always sees the activity's
 * current value.
 */
internal val SpaceActivity.requiredRecord: Int
    get() = noteRuleAudio

internal val SpaceActivity.requiredImage: Int
    get() = noteRuleImage

internal val SpaceActivity.requiredVideo: Int
    get() = noteRuleVideo

/** Whether [user] may put [label] on a topic. */
internal fun LabelPermissions.canSelect(label: Label, user: UserInfo?): Boolean = canEditLabel(label, user)

/** The labels of a partition of an open-area coterie. */
internal fun LabelRepository.areaLabels(identifier: String, partitionId: String?): Observable<Response<LabelResponse>> =
    getPartitionLabels(identifier, partitionId)

/** The VOD upload address and auth of a video. */
internal fun UploadRequests.getUploadAuth(
    action: String,
    title: String?,
    fileName: String,
    fileSize: String,
    description: String?,
    coverURL: String
): Observable<Response<UploadVideoAuthResponse>> =
    requestUploadAuth(action, title ?: "", fileName, fileSize, description ?: "", coverURL)

/** How long a NewToast stays and how long it takes to come and go. */
internal val NewToast.Companion.showDuration: Long
    get() = NewToast.displayDuration

/**
 * Both read NewToast's own values on each access rather than holding copies.
 */
internal val NewToast.Companion.animDuration: Long
    get() = NewToast.animationDuration

/** The upload state of a queued topic (2: to be uploaded in the background). */
internal var UploadTopic.upload: Int
    get() = isUpload
    set(value) { isUpload = value }

/** The server's error of a failed request. */
internal val ServerThrowable.response: Error
    get() = error

/** The VOD upload reply's fields (JSON names UploadAddress, UploadAuth, VideoId). */
internal val UploadVideoAuthResponse.uploadAddress: String?
    get() = UploadAddress

/**
 * Both this and videoId are nullable like the reply's fields, and the getters supply no default,
 * so a caller checks them before starting an upload.
 */
internal val UploadVideoAuthResponse.uploadAuth: String?
    get() = UploadAuth

internal val UploadVideoAuthResponse.videoId: String?
    get() = VideoId

/** A label's "chosen" mark, as the topic editor writes it. */
internal var Label.clicked: Boolean
    get() = isClicked
    set(value) { isClicked = value }

/** Caches a partition's detail (AreaDetailStore.put) in the index form. */
internal operator fun AreaDetailStore.set(identifier: String, detail: AreaDetail) = put(identifier, detail)
