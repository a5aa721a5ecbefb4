/*
 * Drives a punch-note editor screen: it takes a coterie, label, topic id, space activity, editor
 * model and partition from the launching intent's URI (or from a saved Bundle), then pushes them
 * into the LiveData fields that the screen observes. setupViews starts the chain: it loads the
 * activity detail, and handleActivityLoaded then loads the area detail, the labels, the subject
 * for a punch date, and either the topic being edited or a stored draft. publish zips the editor's
 * two observables into either an edit request (a topic id is present) or a create request, then
 * removes drafts and attachment files, posts a bus event and closes the screen. saveDraft and
 * onSaveInstanceState turn the same editor input into a DraftNote and save it through the
 * repository. handleIntent or saveState has to fill the fields before setupViews, because
 * setupViews publishes only the values that are already set.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.ui.home.coterie.feed.errorResponse
import com.renrorel.german.widget.dialog.isOpenArea
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.room.EmptyResultSetException
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.db.DraftNote
import com.renrorel.german.extension.string as getString
import com.renrorel.german.extension.string as resString
import com.renrorel.german.extension.showExpAndLevelDialog as showPunchToast
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash as toDateString
import com.renrorel.german.model.Att
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Partition
import com.renrorel.german.model.PunchNoteRequestModel
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UserRole
import com.renrorel.german.model.event.TopicEvent
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.AreaRepository as AreaReq
import com.renrorel.german.network.req.LabelRepository as LabelReq
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.UploadAttachmentObject
import com.renrorel.german.ui.editor.UploadPunchNoteObject
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTopicSelectEvent
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug as printLog
import com.renrorel.german.widget.NewToast
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.Serializable

/**
 * Keeps the parsed launch state in private fields. The LiveData fields and the helpers uploadDir,
 * attachmentDir and deleteDir come from EditorBase, and their values are read by the editor views.
 */
class PunchEditorPresenter(private val activity: AppBaseActivity) : EditorBase(activity) {
    /**
     * Reads, saves and deletes the DraftNote rows used by publish, saveDraft, release and the
     * draft lookup in handleActivityLoaded.
     */
    private val mTopicEditorRepository = TopicEditorRepository()
    private var coterie: Coterie? = null
    private var label: Label? = null
    /**
     * A non-null value switches publish into edit mode and makes handleActivityLoaded load the
     * topic instead of a draft.
     */
    private var topicId: String? = null
    private var spaceActivity: SpaceActivity? = null
    /**
     * publish does nothing while this is null, and draft notes get no activity, subject, date,
     * card type or partition fields without it.
     */
    private var editorModel: TypeEditorExtModel? = null
    /**
     * Set from the intent or the saved Bundle, and replaced by loadAreaDetail once the area detail
     * arrives. Its id goes into new punch notes and drafts.
     */
    private var partition: Partition? = null

    /**
     * The base LiveData fields are nullable and every write uses ?., so without these instances
     * all the writes below would be silently skipped.
     */
    init {
        allowDraftLiveData = MutableLiveData()
        draftNoteLiveData = MutableLiveData()
        topicIdLiveData = MutableLiveData()
        topicLiveData = MutableLiveData()
        coterieLiveData = MutableLiveData()
        labelLiveData = MutableLiveData()
        partitionLiveData = MutableLiveData()
        labelsLiveData = MutableLiveData()
        spaceActivityLiveData = MutableLiveData()
        editorModelLiveData = MutableLiveData()
        descriptionLiveData = MutableLiveData()
        submitEnabledLiveData = MutableLiveData()
        punchThemeEventLiveData = MutableLiveData()
        draftContentLiveData = MutableLiveData()
    }

    /**
     * Each parameter holds JSON, except the topic id. A missing parameter makes getQueryParameter
     * return null, and Gson yields null for null input, so that field stays null. A null intent or
     * an intent without data leaves every field unchanged.
     */
    override fun handleIntent(intent: Intent?) {
        intent?.data?.let {
            coterie = Config.GSON.fromJson(
                it.getQueryParameter(KeyConstants.COTERIE),
                object : TypeToken<Coterie>() {}.type
            )
            label = Config.GSON.fromJson(
                it.getQueryParameter(KeyConstants.LABEL),
                object : TypeToken<Label>() {}.type
            )
            // Taken as a raw string, not parsed as JSON.
            topicId =
                it.getQueryParameter(KeyConstants.TOPIC_ID)
            spaceActivity = Config.GSON.fromJson(
                it.getQueryParameter(
                    KeyConstants.SPACE_ACTIVITY
                ),
                object : TypeToken<SpaceActivity>() {}.type
            )
            editorModel = Config.GSON.fromJson(
                it.getQueryParameter(
                    KeyConstants.EDITOR_EXT_MODEL
                ),
                object : TypeToken<TypeEditorExtModel>() {}.type
            )
            partition = Config.GSON.fromJson(
                it.getQueryParameter(
                    KeyConstants.PARTITION
                ),
                object : TypeToken<Partition>() {}.type
            )
        }
    }

    /**
     * Only non-null fields are pushed, so observers of a missing value never get an emission.
     */
    override fun setupViews() {
        coterie?.let {
            coterieLiveData?.value = it
        }
        topicId?.let {
            topicIdLiveData?.value = it
        }

        editorModel?.let {
            editorModelLiveData?.value = it
        }

        // Drafts are always allowed for punch notes.
        allowDraftLiveData?.value = true
        // Attachments upload under the coterie identifier, or under null when there is no coterie.
        uploadDir = coterie?.identifier
        // An empty id is sent when no space activity was passed, so the detail request still goes
        // out.
        val space = spaceActivity?.id ?: ""
        // A successful result continues in handleActivityLoaded. Errors that get past
        // coterieErrorHandler are swallowed, so nothing else is loaded.
        PunchReq.activityDetail(coterie?.identifier ?: "", space)
            .compose(RxTransformers.networkSchedulers())
            .compose(RxTransformers.coterieErrorHandler(coterie?.identifier ?: ""))
            .subscribe({
                this.handleActivityLoaded(it)
            }, {
            }).also {
                // Ties the subscription to the activity's lifecycle, as every other request in
                // this class does.
                RxTransformers.bindLifecycle(it, activity)
            }
    }

    /**
     * zip pairs the n-th emission of one observable with the n-th emission of the other, so one
     * request is sent per pair.
     */
    override fun publish(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any?, Any?, Any?>>
    ) {
        editorModel?.let { model ->
            val editTopicId = topicId
            // Copied into a local val so the lambda below sees a stable non-null id.
            if (editTopicId != null) {
                // An existing topic is being edited
                Observable.zip(
                    tripleObservable,
                    extTripleObservable,
                    BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, PunchNoteRequestModel> { t1, t2 ->
                        val identifier = coterie?.identifier ?: ""
                        // The ids keep the order of the selected labels. No selection gives an
                        // empty list.
                        val tagIds = ArrayList<String>()
                        for (selected in t1.first) {
                            tagIds.add(selected.id)
                        }
                        // If t2.first is not an Att, the cast throws inside zip and the error
                        // callback below runs. A non-server error only hides the loading
                        // indicator.
                        PunchNoteRequestModel(
                            identifier,
                            editTopicId,
                            t1.third,
                            tagIds,
                            t2.first as UploadAttachmentObject.Companion.Att
                        )
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap { PunchReq.editPunchNote(model.activityId, it) }
                    .compose(RxTransformers.coterieErrorHandler(coterie?.identifier, true, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ topic ->
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            // Only a draft that handleActivityLoaded loaded is deleted. An edit
                            // that was never stored as a draft skips this step.
                            draftNoteLiveData?.value?.let { draftNote ->
                                mTopicEditorRepository.deleteDraft(draftNote)
                            }
                            // Switches to the lifecycle scope's context, which runs on the main
                            // thread, for the file, bus and UI work that follows.
                            withContext(activity.lifecycleScope.coroutineContext) {
                                try {
                                    // Any failure to delete the attachment folder is ignored, so
                                    // the event and the finish still happen.
                                    deleteDir(File("${attachmentDir()}/${spaceActivity?.id}"))
                                } catch (e: Exception) {
                                }
                                // Screens that listen on the bus for TopicEvent receive the edited
                                // topic.
                                EventBus.getDefault().post(TopicEvent(topic))
                                activity.showLoading(false)
                                activity.finish()
                            }
                        }
                    }, { e ->
                        if (e is ServerThrowable) {
                            // Only server errors reach the user as a toast. The screen stays open
                            // in every error case.
                            ToastUtils.show(e.errorResponse.error.message)
                        }
                        activity.showLoading(false)
                    })
                    .also {
                        RxTransformers.bindLifecycle(it, activity)
                    }
            } else {
                // Punch date in seconds, the current time when none is set
                val punchDate = if (model.punchDate.isNullOrEmpty())
                    (System.currentTimeMillis() / 1000).toString()
                else
                    model.punchDate.toString()
                // The create path builds an UploadPunchNoteObject with the card type, date,
                // subject, text, tag ids, attachments and optional partition.
                Observable.zip(
                    tripleObservable,
                    extTripleObservable,
                    BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any?, Any?, Any?>, UploadPunchNoteObject> { t1, t2 ->
                        val tagIds = ArrayList<String>()
                        // Builds the ids in the same way as the edit path.
                        for (selected in t1.first) {
                            tagIds.add(selected.id)
                        }
                        // partition?.id is null until an area detail or a saved partition supplies
                        // one.
                        UploadPunchNoteObject(
                            model.cardType,
                            punchDate,
                            model.subjectId,
                            t1.third,
                            tagIds,
                            t2.first as UploadAttachmentObject.Companion.Att,
                            partition?.id
                        )
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .flatMap {
                        // An empty coterie identifier is sent when no coterie is set.
                        PunchReq.createPunchNote(coterie?.identifier ?: "", model.activityId, it)
                    }
                    .compose(RxTransformers.coterieErrorHandler(coterie?.identifier, true, false))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ topic ->
                        activity.showLoading(false)
                        // Unlike the edit path, the loading indicator is hidden before the cleanup
                        // starts.
                        activity.lifecycleScope.launch(Dispatchers.IO) {
                            // Removes every draft stored for this activity id, not only the one
                            // that was loaded.
                            mTopicEditorRepository.deleteDraftsByActivityId(model.activityId)
                            withContext(activity.lifecycleScope.coroutineContext) {
                                try {
                                    deleteDir(File("${attachmentDir()}/${spaceActivity?.id}"))
                                } catch (e: Exception) {
                                }
                                // Listeners receive the coterie identifier together with the new
                                // topic.
                                EventBus.getDefault().post(PunchTopicSelectEvent(coterie?.identifier ?: "", topic))
                                val intent = Intent()
                                // The caller gets the topic back through onActivityResult. The
                                // cast throws if the topic is not Serializable.
                                intent.putExtra(KeyConstants.TOPIC, topic as Serializable)
                                activity.setResult(Activity.RESULT_OK, intent)
                                activity.finish()
                                // Wait until the toast of the closed screen is gone
                                Handler(Looper.getMainLooper()).postDelayed({
                                    // Runs after the delay on whatever activity is then on top. It
                                    // does nothing if there is no coterie or if the top activity
                                    // is not an AppCompatActivity.
                                    coterie?.identifier?.let { identifier ->
                                        (MyApp.instance.topActivity.get() as? AppCompatActivity)
                                            ?.showPunchToast(identifier, topic?.toast)
                                        identifier
                                    }
                                }, NewToast.showDuration + NewToast.animDuration)
                            }
                        }
                    }, { e ->
                        if (e is ServerThrowable) {
                            ToastUtils.show(e.errorResponse.error.message)
                        }
                        activity.showLoading(false)
                    })
                    .also {
                        RxTransformers.bindLifecycle(it, activity)
                    }
            }
        }
    }

    /** The editor's upload is done: the note is published. */
    override fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) = publish(tripleObservable, extTripleObservable.map<Triple<Any?, Any?, Any?>> { it })

    /** The editor's attachments are kept: the note is saved as a draft. */
    override fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) = saveDraft(tripleObservable, extTripleObservable.map<Triple<Any?, Any?, Any?>> { it })

    /**
     * Turns each editor emission into a DraftNote. extTripleObservable is not read.
     */
    override fun saveDraft(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any?, Any?, Any?>>
    ) {
        tripleObservable.map { triple ->
            val draftNote = DraftNote()
            // Reusing the loaded draft's id makes the save target that existing record.
            draftNoteLiveData?.value?.let {
                draftNote.id = it.id
            }
            // The group id falls back to an empty string when there is no coterie.
            draftNote.groupId = coterie?.identifier ?: ""
            draftNote.content = triple.third
            // Without an editor model the draft has no activity, subject, date, card type or
            // partition.
            editorModel?.let { model ->
                draftNote.activityId = model.activityId
                draftNote.subjectId = model.subjectId
                draftNote.punchDate = model.punchDate ?: ""
                draftNote.cardType = model.cardType
                draftNote.partitionId = partition?.id ?: ""
            }
            // Labels and attachments are stored as JSON text and must be parsed back when the
            // draft is restored.
            draftNote.tags = Config.GSON.toJson(triple.first)
            draftNote.attachments = Config.GSON.toJson(triple.second)
            draftNote
        }
            .compose(RxTransformers.localSchedulers())
            .doOnNext { draftNote ->
                mTopicEditorRepository.queryDraft(draftNote.activityId).subscribe({
                    draftNote.id = it.id
                }, {
                })
                mTopicEditorRepository.saveDraft(draftNote)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The screen closes only after a save succeeds.
                activity.finish()
            }, {
                // A failed save is only logged and the screen stays open.
                printLog("rxjava2.0", it.message.toString())
            })
            .also {
                RxTransformers.bindLifecycle(it, activity)
            }
    }

    /**
     * With a loaded draft, the draft is deleted on the IO thread and then the attachment folder is
     * removed before the screen finishes. Without one, the screen finishes at once.
     */
    override fun release() {
        val draftNote = draftNoteLiveData?.value
        if (draftNote != null) {
            Completable.create {
                mTopicEditorRepository.deleteDraft(draftNote)
                it.onComplete()
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    try {
                        // Failures to delete the folder are ignored so that finish still runs.
                        deleteDir(File("${attachmentDir()}/${coterie?.identifier}"))
                    } catch (e: Exception) {
                    }
                    activity.finish()
                }, {
                })
        } else {
            activity.finish()
        }
    }

    /**
     * Saves the launch state into the Bundle and also writes the current input as a draft without
     * closing the screen.
     */
    override fun onSaveInstanceState(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        outState: Bundle
    ) {
        super.onSaveInstanceState(tripleObservable, outState)
        // clear drops everything already in the Bundle, including what super just wrote, so only
        // the keys below remain.
        outState.clear()
        // Records which editor the Bundle belongs to.
        outState.putString(KeyConstants.EDITOR_TYPE, "PUNCH_EDITOR")
        coterie?.let {
            // Each value is stored as JSON under the same key handleIntent reads, so saveState can
            // parse it back the same way.
            outState.putString(KeyConstants.COTERIE, Gson().toJson(it))
        }
        label?.let {
            outState.putString(KeyConstants.LABEL, Gson().toJson(it))
        }
        topicId?.let {
            outState.putString(KeyConstants.TOPIC_ID, it)
        }
        spaceActivity?.let {
            outState.putString(KeyConstants.SPACE_ACTIVITY, Gson().toJson(it))
        }
        editorModel?.let {
            outState.putString(KeyConstants.EDITOR_EXT_MODEL, Gson().toJson(it))
        }
        partition?.let {
            outState.putString(KeyConstants.PARTITION, Gson().toJson(it))
        }
        // Builds the DraftNote exactly as saveDraft does.
        tripleObservable.map { triple ->
            val draftNote = DraftNote()
            draftNoteLiveData?.value?.let {
                draftNote.id = it.id
            }
            draftNote.groupId = coterie?.identifier ?: ""
            draftNote.content = triple.third
            editorModel?.let { model ->
                draftNote.activityId = model.activityId
                draftNote.subjectId = model.subjectId
                draftNote.punchDate = model.punchDate ?: ""
                draftNote.cardType = model.cardType
                draftNote.partitionId = partition?.id ?: ""
            }
            draftNote.tags = Config.GSON.toJson(triple.first)
            draftNote.attachments = Config.GSON.toJson(triple.second)
            draftNote
        }
            .compose(RxTransformers.localSchedulers())
            .doOnNext { draftNote ->
                mTopicEditorRepository.queryDraft(draftNote.activityId).subscribe({
                    draftNote.id = it.id
                }, {
                })
                mTopicEditorRepository.saveDraft(draftNote)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, {
                // Failures are only logged. Nothing else in the saved state depends on this draft.
                printLog("rxjava2.0", it.message.toString())
            })
            .also {
                RxTransformers.bindLifecycle(it, activity)
            }
    }

    /**
     * Despite its name, this reads the fields back from the given Bundle. A missing key yields an
     * empty string, which Gson parses to null, so that field becomes null.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        coterie = Config.GSON.fromJson(
            outState.getString(
                KeyConstants.COTERIE,
                ""
            ),
            object : TypeToken<Coterie>() {}.type
        )
        label = Config.GSON.fromJson(
            outState.getString(KeyConstants.LABEL, ""),
            object : TypeToken<Label>() {}.type
        )
        // No default is given, so a missing key leaves topicId null, which selects create mode.
        topicId =
            outState.getString(KeyConstants.TOPIC_ID)
        spaceActivity = Config.GSON.fromJson(
            outState.getString(
                KeyConstants.SPACE_ACTIVITY, ""
            ),
            object : TypeToken<SpaceActivity>() {}.type
        )
        editorModel = Config.GSON.fromJson(
            outState.getString(
                KeyConstants.EDITOR_EXT_MODEL, ""
            ),
            object : TypeToken<TypeEditorExtModel>() {}.type
        )
        partition = Config.GSON.fromJson(
            outState.getString(
                KeyConstants.PARTITION, ""
            ),
            object : TypeToken<Partition>() {}.type
        )
    }

    override fun onItemSelected(position: Int) {

    }

    /**
     * Publishes the activity and starts the loads that depend on it. The partition id, if any,
     * drives both the area detail and the labels.
     */
    private fun handleActivityLoaded(result: SpaceActivity) {
        spaceActivity = result
        result.partitionId?.let {
            loadAreaDetail(it)
        }
        loadLabels(result.partitionId)
        // A subject lookup is needed only for card type "1" with a punch date set.
        val model = editorModel
        if (model != null) {
            val punchDate = model.punchDate
            // punchDate is parsed with toLong, so a non-numeric value throws here. A null coterie
            // throws at the !! below.
            if (model.cardType == "1" && punchDate != null) {
                PunchReq.getSubjectByDate(
                    coterie?.identifier!!,
                    model.activityId,
                    toDateString(punchDate.toLong())
                )
                    .compose(RxTransformers.networkSchedulers())
                    .compose(RxTransformers.coterieErrorHandler(coterie?.identifier!!, true, false))
                    .doFinally {
                        // doFinally publishes the activity on both success and failure, so
                        // observers always get it, with or without a subject.
                        spaceActivityLiveData?.value = spaceActivity
                    }
                    .subscribe({ subject ->
                        model.subjectId = subject.id
                        // The found subject also becomes the model's subject, which later goes
                        // into the create request and the drafts.
                        spaceActivity?.subject = subject
                    }, {
                        // On failure the subject is cleared so no stale subject is shown.
                        spaceActivity?.subject = null
                    })
                    .also {
                        RxTransformers.bindLifecycle(it, activity)
                    }
            } else {
                spaceActivityLiveData?.value = spaceActivity
            }
        } else {
            spaceActivityLiveData?.value = spaceActivity
        }
        spaceActivity?.let {
            // Computed right away from the loaded activity, independent of the subject lookup.
            descriptionLiveData?.value = getActivityDescription(it)
        }
        // Edit mode loads the existing topic. A new note looks for a stored draft instead.
        if (!topicId.isNullOrEmpty()) {
            val identifier = coterie?.identifier
            if (identifier != null) {
                TopicReq.topicDetail(identifier, topicId ?: "", true)
                    .compose(RxTransformers.delaySchedulers())
                    .compose(RxTransformers.coterieErrorHandler(identifier))
                    .subscribe({ topic ->
                        topicLiveData?.value = topic
                        topic?.labels?.let {
                            // The topic's own labels replace the label list.
                            labelsLiveData?.value = it
                        }
                    }, {
                    })
                    .also {
                        RxTransformers.bindLifecycle(it, activity)
                    }
            } else {
                // Editing needs a coterie identifier. Without one, an error message is shown
                // instead.
                errorMessageLiveData?.value = activity.resString(R.string.coterie_info_error)
            }
        } else {
            val activityId = editorModel?.activityId
            if (activityId != null) {
                // A stored draft for this activity restores the earlier input through
                // draftNoteLiveData.
                mTopicEditorRepository.queryDraft(activityId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        draftNoteLiveData?.value = it
                    }, { e ->
                        // No stored draft: preselect the label that was passed in
                        if (e is EmptyResultSetException && label != null) {
                            labelLiveData?.value = label
                        }
                    })
                    .also {
                        RxTransformers.bindLifecycle(it, activity)
                    }
            } else if (label != null) {
                labelLiveData?.value = label
            }
        }
    }

    /**
     * Caches the area detail, which the store keys by its partition id (the coterie identifier
     * given syncs the coterie's copy), and adopts its partition. Nothing happens without a coterie.
     */
    private fun loadAreaDetail(partitionID: String) {
        // Without a coterie the request is not made.
        val identifier = coterie?.identifier ?: return
        AreaReq.getAreaDetail(identifier, partitionID)
            .compose(RxTransformers.networkSchedulers())
            .compose(RxTransformers.coterieErrorHandler(identifier))
            .subscribe({
                // The result is written under the coterie identifier key. Its partition is also
                // kept in the field so that publish and draft saving use its id.
                AreaDetailStore[identifier] = it
                partition = it.partition
                partitionLiveData?.value = it.partition
            }, {
            })
            .also {
                RxTransformers.bindLifecycle(it, activity)
            }
    }

    /**
     * Gives up silently without a coterie identifier or without a cached coterie. Open-area
     * coteries fetch area labels from the server, and other coteries use their cached pinned
     * labels.
     */
    private fun loadLabels(partitionID: String?) {
        val coterieID = coterie?.identifier ?: return
        val coterie =
            SingleCoterieCache[coterieID] ?: return
        if (coterie.isOpenArea) {
            LabelReq.areaLabels(coterieID, partitionID ?: "")
                .compose(RxTransformers.networkSchedulers())
                .compose(RxTransformers.coterieErrorHandler(coterieID))
                .subscribe({ response ->
                    val me = coterie.me
                    // Copies the role from the current coterie's member onto the cached member
                    // object, so the role check below sees the current value.
                    if (me != null) {
                        currentCoterieLiveData?.value?.me?.let {
                            me.role = it.role
                        }
                    }
                    // Raises a plain member to partition admin when the area detail lists the
                    // member's id among the admin ids. This changes the cached member object
                    // itself.
                    if (me != null && me.role == UserRole.member) {
                        // This lookup uses the partition id as key, the same key loadAreaDetail
                        // stores under. It succeeds only when some entry exists under this
                        // partition id.
                        AreaDetailStore[partitionID ?: ""]?.let {
                            if (it.partition_admin_ids?.contains(me.id) == true) {
                                me.role = UserRole.partition_admin
                            }
                        }
                    }
                    labelsLiveData?.let { data ->
                        val filtered = response.labels?.filter {
                            LabelPermissions.canSelect(it, me) &&
                                    it.type_name == LabelType.normal.name
                        }
                        filtered?.forEach {
                            // Marks only the label matching the passed-in label as clicked, and
                            // pins every label in the list.
                            it.isClicked = it.id == label?.id
                            it.pinned = true
                        }
                        // A response without labels results in an empty list.
                        data.value = filtered?.toMutableList() ?: mutableListOf()
                    }
                }, {
                    printLog("Rxjava2.0", it.message.toString())
                })
                .also {
                    RxTransformers.bindLifecycle(it, activity)
                }
            // Returns here so the pinned-label path below does not also run.
            return
        }

        // Applies the same role sync and partition admin check as the open-area branch.
        val me = coterie.me
        if (me != null) {
            currentCoterieLiveData?.value?.me?.let {
                me.role = it.role
            }
        }
        if (me != null && me.role == UserRole.member) {
            AreaDetailStore[partitionID ?: ""]?.let {
                if (it.partition_admin_ids?.contains(me.id) == true) {
                    me.role =
                        UserRole.partition_admin
                }
            }
        }
        labelsLiveData?.let { data ->
            val list = ArrayList<Label>()
            coterie.pinned_labels?.filter {
                LabelPermissions.canSelect(it, me) &&
                        it.type_name == LabelType.normal.name
            }?.forEach { pinned ->
                val copy = pinned.clone()
                copy.isClicked = pinned.id == label?.id
                copy.isPinned = true
                list.add(copy)
            }
            // The list is empty when there are no pinned labels or none passes the filter.
            data.value = list
        }
    }

    /**
     * Builds the requirement hint. Any value whose string form is exactly "0" counts as not
     * required, and every other value, null included, counts as required.
     */
    private fun getActivityDescription(activity: SpaceActivity): String {
        val sbHint = StringBuilder()
        // The text requirement comes first, formatted with the requiredText value.
        if (activity.requiredText.toString() != "0") {
            sbHint.append(
                String.format(
                    getString(R.string.must_text_format),
                    activity.requiredText
                )
            )
        }
        // Number of required media kinds among record, image and video
        var size = if (activity.requiredRecord.toString() != "0") 1 else 0
        // size ends between 0 and 3. For example, a required record and a required image with no
        // video give 2.
        if (activity.requiredImage.toString() != "0") {
            size++
        }
        if (activity.requiredVideo.toString() != "0") {
            size++
        }
        sbHint.append(
            when {
                size > 1 -> StringBuilder()
                    .append(
                        if (activity.requiredText.toString() != "0")
                            getString(R.string.text_punch_note_prompt_01)
                        else
                            getString(R.string.text_punch_note_prompt_02)
                    )
                    .append(
                        if (activity.requiredRecord.toString() != "0")
                            getString(R.string.record) +
                                    if (activity.requiredImage.toString() != "0" && activity.requiredVideo.toString() != "0")
                                        "\u3001"
                                    else if (activity.requiredImage.toString() == "0" && activity.requiredVideo.toString() == "0")
                                        " "
                                    else
                                        getString(R.string.and)
                        else ""
                    )
                    .append(
                        if (activity.requiredImage.toString() != "0")
                            getString(R.string.image) +
                                    if (activity.requiredVideo.toString() != "0") getString(R.string.and) else ""
                        else ""
                    )
                    .append(
                        if (activity.requiredVideo.toString() != "0") getString(R.string.video) else ""
                    )
                    .toString()
                // Exactly one medium is required, so the hint is one prompt followed by that
                // medium's name.
                size == 1 -> StringBuilder()
                    .append(
                        if (activity.requiredText.toString() != "0")
                            getString(R.string.text_punch_note_prompt_03)
                        else
                            getString(R.string.text_punch_note_prompt_02)
                    )
                    .append(if (activity.requiredRecord.toString() != "0") getString(R.string.record) else "")
                    .append(if (activity.requiredImage.toString() != "0") getString(R.string.image) else "")
                    .append(if (activity.requiredVideo.toString() != "0") getString(R.string.video) else "")
                    .toString()
                // Reached only when size is 0. With no text requirement either, the select_choice
                // string is shown. With text required, the text hint stands alone.
                sbHint.isEmpty() -> getString(R.string.select_choice)
                else -> ""
            }
        )
        return sbHint.toString()
    }
}
