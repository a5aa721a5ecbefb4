/*
 * Gives the topic editor repository its names for the TopicDao queries, each forwarding straight
 * to one DAO method. Upload topics and draft topics are keyed by group id, draft notes by activity
 * id. The save, query and delete forms of one table use the same key.
 */
package com.renrorel.german.ui.editor.viewmodel

import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.ui.editor.TopicEditorDatabase.Companion.TopicDao
import io.reactivex.Single

/*
 * The draft table queries under the names the topic editor repository calls them by.
 */

fun TopicDao.queryUploadTopic(groupId: String): Single<UploadTopic> = getUploadTopicsByGroup(groupId)

/**
 * The saved row is read back by queryUploadTopic and removed by deleteUploadTopic through its
 * group id.
 */
fun TopicDao.saveUploadTopic(uploadTopic: UploadTopic) = insertUploadTopic(uploadTopic)

fun TopicDao.deleteUploadTopic(groupId: String) = deleteUploadTopicsByGroup(groupId)

/**
 * Whether the draft is ordinary or of type "1" decides which of the two query forms finds it.
 */
fun TopicDao.saveDraftTopic(draftTopic: DraftTopic) = insertDraftTopic(draftTopic)

/** The group's ordinary draft (type other than "1"). */
fun TopicDao.queryDraftTopic(groupId: String): Single<DraftTopic> = getDraftTopicsByGroup(groupId)

/** The group's draft of type "1". */
fun TopicDao.queryLocalDraftTopic(groupId: String): Single<DraftTopic> = getSpecialDraftTopicsByGroup(groupId)

/** Every draft of the group. */
fun TopicDao.deleteDraftTopic(groupId: String) = deleteDraftTopicsByGroup(groupId)

/** Only the group's draft of type "1". */
fun TopicDao.clearDraftTopic(groupId: String) = deleteSpecialDraftTopicsByGroup(groupId)

/**
 * Notes are looked up by activity id, not by group id.
 */
fun TopicDao.queryDraftNote(activityId: String): Single<DraftNote> = getDraftNotesByActivity(activityId)

fun TopicDao.saveDraftNote(draftNote: DraftNote) = insertDraftNote(draftNote)

fun TopicDao.deleteDraftNote(activityId: String) = deleteDraftNotesByActivity(activityId)
