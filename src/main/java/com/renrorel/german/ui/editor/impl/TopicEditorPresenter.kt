/*
 * Drives a topic editor screen on top of EditorBase. It reads launch parameters from the intent's
 * URI query, exposes screen state through the LiveData holders created in init, and turns editor
 * content into DraftTopic or UploadTopic rows saved through TopicEditorRepository. setupViews
 * branches on fields that handleIntent or restoreState fill, so one of those must run first. It
 * then picks one of three modes: prefilled from a link, resuming a draft when no topic id is
 * given, or editing an existing topic fetched by id. Partition selection goes through
 * refreshPartition, which reloads area detail, permissions, space activity and labels for the
 * chosen partition, and most Rx subscriptions are bound to the activity's lifecycle.
 */
package com.renrorel.german.ui.editor.impl

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.room.EmptyResultSetException

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.model.Att
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.defaultIoTransformer
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.RxTransformers.delayedLoadingTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.AreaRepository as AreaReq
import com.renrorel.german.network.req.LabelRepository as LabelReq
import com.renrorel.german.network.req.TopicReq
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.home.coterie.PermissionRequester
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.showToast
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logError

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlin.Triple

/**
 * The AppBaseActivity is passed to EditorBase and also kept here for string lookups, result codes,
 * finishing and as the owner given to bindToActivityLifecycle.
 */
class TopicEditorPresenter(private val activity: AppBaseActivity) : EditorBase(activity) {
    private val mTopicEditorRepository = TopicEditorRepository()
    private val coterieRepository = PermissionRequester()
    /**
     * These launch parameters come from the intent URI in handleIntent or from the bundle in
     * restoreState, and saveTripleState writes them back under the same KeyConstants keys.
     */
    private var topicId: String? = null
    private var fromLink: Boolean = false
    private var presetCategory: String? = null
    private var selectedTags: ArrayList<String>? = null
    private var selectedFiles: ArrayList<String>? = null
    /**
     * currentCoterie supplies the identifier used by every request, draft query and groupId below;
     * most loaders do nothing when it or its identifier is null.
     */
    private var currentCoterie: Coterie? = null
    private var defaultLabel: Label? = null
    /**
     * The partition in use; setupViews, refreshPartition, loadAreaDetail and the topic detail
     * response can replace it, and the draft builders take their partitionId from it.
     */
    private var currentPartition: Partition? = null

    /**
     * Creates the LiveData holders declared by EditorBase; the rest of the class writes to them
     * with ?. so a write is skipped if a holder is null.
     */
    init {
        uploading = MutableLiveData()
        canSubmit = MutableLiveData()
        categoryName = MutableLiveData()
        imageUrls = MutableLiveData()
        videoUrls = MutableLiveData()
        coterie = MutableLiveData()
        label = MutableLiveData()
        partition = MutableLiveData()
        labels = MutableLiveData()
        draftTopic = MutableLiveData()
        topicIdLiveData = MutableLiveData()
        topic = MutableLiveData()
        spaceActivityLiveData = MutableLiveData()
        showLoading = MutableLiveData()
        toastMessage = MutableLiveData()
        errorMessage = MutableLiveData()
        permissionByName = MutableLiveData()
        permissionResponse = MutableLiveData()
        topicTitle = MutableLiveData()
    }

    override fun handleIntent(intent: Intent?) {
        intent?.let {
            // Only an intent that carries a URI sets anything; without data every field keeps its
            // previous value.
            it.data?.let { uri ->
                fromLink = uri.getBooleanQueryParameter(KeyConstants.FROM_LINK, false)
                presetCategory = uri.getQueryParameter(KeyConstants.CATEGORY_NAME)
                // IMAGE_URLS feeds selectedTags and VIDEO_URLS feeds selectedFiles, which
                // setupViews later publishes to imageUrls and videoUrls; object parameters arrive
                // as JSON strings decoded with Gson and a TypeToken.
                selectedTags = Config.GSON.fromJson<java.util.ArrayList<String>>(uri.getQueryParameter(KeyConstants.IMAGE_URLS), StringListTypeToken().type)
                selectedFiles = Config.GSON.fromJson<java.util.ArrayList<String>>(uri.getQueryParameter(KeyConstants.VIDEO_URLS), TagListTypeToken().type)
                currentCoterie = Config.GSON.fromJson<Coterie>(uri.getQueryParameter(KeyConstants.COTERIE), CoterieTypeToken().type)
                defaultLabel = Config.GSON.fromJson<Label>(uri.getQueryParameter(KeyConstants.LABEL), LabelTypeToken().type)
                topicId = uri.getQueryParameter(KeyConstants.TOPIC_ID)
                currentPartition = Config.GSON.fromJson<Partition>(uri.getQueryParameter(KeyConstants.PARTITION), PartitionTypeToken().type)
            }
        }
    }

    override fun setupViews() {
        currentCoterie?.let {
            coterie?.value = it
        }
        topicId?.let {
            topicIdLiveData?.value = it
        }

        // An explicit partition wins; otherwise a cached coterie that is an open area gets a
        // placeholder Partition("") named by R.string.choice_area, and any other case clears the
        // partition; with no coterie the cache is queried with an empty identifier.
        currentPartition?.let {
            partition?.value = it
        } ?: run {
            val coterieResponse = SingleCoterieCache.instance.getCoterie(currentCoterie?.identifier
                    ?: "")
            if (coterieResponse?.isOpenArea() == true) {
                partition?.let {
                    val choicePartition = Partition("")
                    choicePartition.name = activity.getStringRes(R.string.choice_area)
                    it.value = choicePartition
                }
            } else {
                partition?.value = null
            }
        }

        // Link launches can be submitted right away; the draft and edit modes start with canSubmit
        // false.
        canSubmit?.value = fromLink
        uploading?.value = true
        if (fromLink) {
            // A link carries either a category name or media lists: when a category is set the tag
            // and file lists are not published, and empty lists are skipped as well.
            if (presetCategory.isNullOrEmpty()) {
                if (selectedTags?.isNotEmpty() == true) {
                    imageUrls?.value = selectedTags
                }
                if (selectedFiles?.isNotEmpty() == true) {
                    videoUrls?.value = selectedFiles
                }
            } else {
                categoryName?.value = presetCategory
            }
        } else {
            // No topic id means resuming the draft stored for this coterie;
            // EmptyResultSetException, which Room raises when an Rx single-row query finds no row,
            // means there is no draft, and only in that case is defaultLabel preselected.
            if (topicId.isNullOrEmpty()) {
                //草稿
                currentCoterie?.identifier?.let { identifier ->
                    mTopicEditorRepository.queryDraftTopic(identifier)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ draft ->
                                draftTopic?.value = draft
                            }, { e ->
                                if (e is EmptyResultSetException && defaultLabel != null) {
                                    label?.value = defaultLabel
                                }
                            }).bindToActivityLifecycle(activity)
                } ?: run {
                    // Without a coterie identifier there is no draft to look up, so defaultLabel
                    // is applied directly.
                    if (defaultLabel != null) {
                        label?.value = defaultLabel
                    }
                }
            } else {
                //编辑
                currentCoterie?.identifier?.let { identifier ->
                    val disposable = TopicReq.topicDetail(identifier, topicId ?: "", true)
                            .compose(delayedLoadingTransformer())
                            .compose(handleResponse(identifier))
                            .subscribe({ t ->
                                topic?.value = t
                                // The fetched topic fills the title and, when present, the
                                // partition, also updating currentPartition so later drafts and
                                // loads use the topic's partition.
                                topicTitle?.value = t.title
                                t?.partition?.let {
                                    currentPartition = it
                                    partition?.value = it
                                }
                            }, {})
                    disposable.bindToActivityLifecycle(activity)
                } ?: run {
                    // Editing needs the coterie identifier for the detail request, so its absence
                    // is reported through errorMessage instead.
                    errorMessage?.value = activity.getStringRes(R.string.coterie_info_error)
                }
            }
        }
    }

    override fun uploadFiles(uploadFiles: List<FileData>, tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
    }

    override fun submitAttachments(tripleObservable: Observable<Triple<List<Label>, Att, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        // zipWith pairs the n-th emission of each observable, so one DraftTopic is built per pair
        // and building stops when either source completes.
        val disposable = tripleObservable.zipWith(extTripleObservable, BiFunction<Triple<List<Label>, Att, String>, Triple<Any, Any, Any>, DraftTopic> { t1, t2 ->
            val draftTopic = DraftTopic()
            draftTopic.title = topicTitle?.value?.trim() ?: ""
            this@TopicEditorPresenter.draftTopic?.value?.apply {
                draftTopic.id = id
            }
            draftTopic.content = t1.third
            draftTopic.groupId = currentCoterie?.identifier ?: ""
            // The extra triple's second item becomes vote, t1.first (labels) becomes tags and
            // t1.second (attachments) becomes attachments, each serialized as JSON.
            draftTopic.vote = Config.GSON.toJson(t2.second)
            draftTopic.tags = Config.GSON.toJson(t1.first)
            draftTopic.attachments = Config.GSON.toJson(t1.second)
            draftTopic.partitionId = currentPartition?.id ?: ""
            return@BiFunction draftTopic
        }).compose(defaultIoTransformer())
                .doOnNext { draft ->
                    logDebug("rxjava2.0", "doOnNext current thread = ${Thread.currentThread().name}")
                    // Looks up the stored draft with the same groupId and copies its id onto the
                    // new draft when the lookup emits; saveDraftTopic runs right after the
                    // subscribe call rather than inside its callback.
                    val disposable = mTopicEditorRepository.queryDraftTopic(draft.groupId)
                            .subscribe({
                                draft.id = it.id
                            }, {})
                    disposable.bindToActivityLifecycle(activity)
                    mTopicEditorRepository.saveDraftTopic(draft)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logDebug("rxjava2.0", "subscribe current thread = ${Thread.currentThread().name}")
                    // The editor closes only after the save step succeeds; errors are only logged,
                    // and the activity stays open.
                    activity.finish()
                }, {
                    logDebug("rxjava2.0", it.message.toString())
                })
        disposable.bindToActivityLifecycle(activity)
    }

    override fun submitUpload(tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>, extTripleObservable: Observable<Triple<Any, Any, Any>>) {
        val disposable = tripleObservable.zipWith(extTripleObservable, BiFunction<Triple<List<Label>, List<FileData>, String>, Triple<Any, Any, Any>, UploadTopic> { t1, t2 ->
            val uploadTopic = UploadTopic()
            // Line breaks become spaces after trimming; for example "  Hi\nthere " trims to
            // "Hi\nthere" and then becomes "Hi there".
            uploadTopic.title = topicTitle?.value?.trim()?.replace("\n", " ") ?: ""
            draftTopic?.value?.apply {
                uploadTopic.id = id
            }
            // The topic id comes from the launch parameters first, then from the loaded draft, and
            // is otherwise empty.
            uploadTopic.topicId = topicId ?: draftTopic?.value?.topicId ?: ""
            // Unlike the draft builders, this reads partitionId from the partition LiveData rather
            // than from currentPartition.
            uploadTopic.partitionId = partition?.value?.id ?: ""
            uploadTopic.content = t1.third
            uploadTopic.vote = Config.GSON.toJson(t2.second)
            uploadTopic.groupId = currentCoterie?.identifier ?: ""
            uploadTopic.tags = Config.GSON.toJson(t1.first)
            uploadTopic.fileList = Config.GSON.toJson(t1.second)
            uploadTopic.upload = 2
            return@BiFunction uploadTopic
        }).compose(defaultIoTransformer())
                .doOnNext { uploadTopic ->
                    mTopicEditorRepository.saveUploadTopic(uploadTopic)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ uploadTopic ->
                    currentCoterie?.identifier?.let {
                        // The upload service is started, RESULT_OK set and the editor finished
                        // only when a coterie identifier exists; otherwise the saved row remains
                        // and the activity stays open.
                        ServiceLauncher.start(activity, it)
                        activity.setResult(Activity.RESULT_OK)
                        activity.finish()
                    }
                }, {
                    logError("Rxjava2.0", it.message.toString())
                })
        disposable.bindToActivityLifecycle(activity)
    }

    override fun release() {
        // With a loaded draft, the draft is first deleted on the io scheduler, then the coterie's
        // folder under draftDir is removed on the main thread with any exception ignored, and the
        // activity finishes; the empty error handler leaves the activity open if the delete fails.
        draftTopic?.value?.let {
            Completable.create { emitter ->
                mTopicEditorRepository.deleteDraftTopic(it)
                emitter.onComplete()
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        try {
                            val file = File("$draftDir/${currentCoterie?.identifier}")
                            file.deleteFolder()
                        } catch (e: Exception) {
                        }
                        activity.finish()
                    }, {})
        } ?: run {
            // No draft was loaded, so there is nothing to clean up before finishing.
            activity.finish()
        }
    }

    override fun onItemSelected(position: Int) {
        // Only position 0, the partition selector, is handled; other positions do nothing.
        when (position) {
            //分区
            0 -> {
                refreshPartition()
            }
        }
    }

    override fun saveTripleState(tripleObservable: Observable<Triple<List<Label>, Att, String>>, outState: Bundle) {
        super.saveTripleState(tripleObservable, outState)
        // clear() runs after super, so it discards whatever EditorBase wrote, and the bundle ends
        // up holding only EDITOR_TYPE and the launch parameters below, under the keys restoreState
        // reads.
        outState.clear()
        outState.putString(KeyConstants.EDITOR_TYPE, "TOPIC_EDITOR")

        outState.putBoolean(KeyConstants.FROM_LINK, fromLink)
        presetCategory?.let {
            outState.putString(KeyConstants.CATEGORY_NAME, it)
        }
        selectedTags?.let {
            outState.putString(KeyConstants.IMAGE_URLS, Gson().toJson(it))
        }
        selectedFiles?.let {
            outState.putString(KeyConstants.VIDEO_URLS, Gson().toJson(it))
        }
        currentCoterie?.let {
            outState.putString(KeyConstants.COTERIE, Gson().toJson(it))
        }
        defaultLabel?.let {
            outState.putString(KeyConstants.LABEL, Gson().toJson(it))
        }
        topicId?.let {
            outState.putString(KeyConstants.TOPIC_ID, it)
        }
        currentPartition?.let {
            outState.putString(KeyConstants.PARTITION, Gson().toJson(it))
        }

        // Also stores the current content as a draft, built like submitAttachments but without a
        // vote and without finishing; the outcome is only logged.
        val identifier = currentCoterie?.identifier
        identifier?.let {
            val disposable = tripleObservable.map { t ->
                val draftTopic = DraftTopic()
                draftTopic.title = topicTitle?.value?.trim() ?: ""
                this@TopicEditorPresenter.draftTopic?.value?.let {
                    draftTopic.id = it.id
                }
                draftTopic.content = t.third
                draftTopic.groupId = identifier
                draftTopic.tags = Config.GSON.toJson(t.first)
                draftTopic.attachments = Config.GSON.toJson(t.second)
                draftTopic.partitionId = currentPartition?.id ?: ""
                return@map draftTopic
            }.compose(defaultIoTransformer())
                    .doOnNext {
                        // Same stored-draft id lookup as in submitAttachments, followed by the
                        // save.
                        val disposable = mTopicEditorRepository.queryDraftTopic(it.groupId)
                                .subscribe({ draftTopic ->
                                    it.id = draftTopic.id
                                }, {})
                        disposable.bindToActivityLifecycle(activity)
                        mTopicEditorRepository.saveDraftTopic(it)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        logDebug("rxjava2.0", "onSaveInstanceState = succeed")
                    }, {
                        logDebug("rxjava2.0", "onSaveInstanceState = failed ${it.message}")
                    })
            disposable.bindToActivityLifecycle(activity)
        }
    }

    override fun restoreState(outState: Bundle) {
        super.restoreState(outState)

        // Mirrors saveTripleState: keys missing from the bundle fall back to false or an empty
        // string before decoding.
        fromLink = outState.getBoolean(KeyConstants.FROM_LINK, false)
        presetCategory = outState.getString(KeyConstants.CATEGORY_NAME)
        selectedTags = Config.GSON.fromJson<java.util.ArrayList<String>>(outState.getString(KeyConstants.IMAGE_URLS, ""), RestoreTagListTypeToken().type)
        selectedFiles = Config.GSON.fromJson<java.util.ArrayList<String>>(outState.getString(KeyConstants.VIDEO_URLS, ""), RestoreFileListTypeToken().type)
        currentCoterie = Config.GSON.fromJson<Coterie>(outState.getString(KeyConstants.COTERIE, ""), RestoreCoterieTypeToken().type)
        defaultLabel = Config.GSON.fromJson<Label>(outState.getString(KeyConstants.LABEL, ""), RestoreLabelTypeToken().type)
        topicId = outState.getString(KeyConstants.TOPIC_ID)
        currentPartition = Config.GSON.fromJson<Partition>(outState.getString(KeyConstants.PARTITION, ""), RestorePartitionTypeToken().type)
    }

    private fun refreshPartition() {
        // A partition picked through partitionLiveData replaces currentPartition only when its id
        // differs, and only then is the area detail reloaded.
        partitionLiveData?.value?.let {
            if (it.id != currentPartition?.id) {
                currentPartition = partitionLiveData?.value
                currentPartition?.id?.let {
                    loadAreaDetail(it)
                }
            }
        }
        // The three loads below use the id chosen above and do not wait for loadAreaDetail to
        // return; loadSpaceActivity and loadLabels turn a null id into an empty string.
        val permissions = arrayOf(Permissions.create_daka.name, Permissions.mall_topic_create.name)
        loadPermissions(permissions, currentPartition?.id)
        loadSpaceActivity(currentPartition?.id)
        loadLabels(currentPartition?.id)
    }

    private fun loadAreaDetail(partitionId: String) {
        currentCoterie?.identifier?.let { identifier ->
            val disposable = AreaReq.getAreaDetail(identifier, partitionId)
                    .compose(defaultTransformer())
                    .compose(handleResponse(identifier))
                    .subscribe({ area ->
                        AreaDetailStore.put(identifier, area)
                        // The area detail is cached in AreaDetailStore under the coterie
                        // identifier, and its partition replaces both currentPartition and the
                        // published partition.
                        currentPartition = area.partition
                        partition?.value = area.partition
                    }, {})
            disposable.bindToActivityLifecycle(activity)
        }
    }

    private fun loadSpaceActivity(partitionId: String?) {
        currentCoterie?.identifier?.let { identifier ->
            val disposable = AreaReq.getAreaActivity(identifier, partitionId ?: "")
                    .compose(defaultTransformer())
                    .compose(handleResponse(identifier, true, false))
                    .subscribe({
                        spaceActivityLiveData?.value = it
                    }, {
                        // Server error code "-1" clears the space activity; other server errors
                        // are shown as a toast, and errors that are not ServerThrowable are
                        // ignored.
                        if (it is ServerThrowable) {
                            if (it.error.error.code == "-1") {
                                spaceActivityLiveData?.value = null
                            } else {
                                showToast(it.error.error.message)
                            }
                        }
                    })
            disposable.bindToActivityLifecycle(activity)
        }
    }

    private fun loadLabels(partitionId: String?) {
        // Labels load only when the coterie is in SingleCoterieCache: open areas fetch the
        // partition's labels from the server, and other coteries use the coterie's pinned_labels.
        // Both paths keep only normal-type labels that LabelPermissions.canEditLabel allows for
        // the current user, mark the one matching defaultLabel as clicked, and set pinned.
        currentCoterie?.identifier?.let { identifier ->
            SingleCoterieCache.instance.getCoterie(identifier)?.let { coterie ->
                if (coterie.isOpenArea()) {
                    val disposable = LabelReq.areaLabels(identifier, partitionId
                            ?: "")
                            .compose(defaultTransformer())
                            .compose(handleResponse(identifier))
                            .subscribe({ labelResponse ->
                                val currentMe = coterie.me
                                // Copies the role of coterieLiveData's member onto coterie.me
                                // before the permission check, so canEditLabel sees that role.
                                currentMe?.let { me ->
                                    coterieLiveData?.value?.me?.let { me.role = it.role }
                                }
                                // members listed as partition admins act with admin rights
                                if (currentMe != null && currentMe.role == UserRole.member) {
                                    // Admin ids are looked up in AreaDetailStore by partitionId;
                                    // with no entry the role stays member. For example, a member
                                    // whose id is in partition_admin_ids becomes partition_admin.
                                    AreaDetailStore.get(partitionId ?: "")?.partition_admin_ids?.let { partitionAdminIds ->
                                        if (partitionAdminIds.contains(currentMe.id ?: "")) {
                                            currentMe.role = UserRole.partition_admin
                                        }
                                    }
                                }
                                // Here the response's own label objects get the clicked and pinned
                                // flags in place.
                                labels?.value = labelResponse.labels?.filter {
                                    LabelPermissions.canEditLabel(it, currentMe) && it.type_name == LabelType.normal.name
                                }?.onEach {
                                    it.clicked = it.id == defaultLabel?.id
                                    it.pinned = true
                                }?.toMutableList()
                            }, { throwable ->
                                logDebug("Rxjava2.0", throwable.message.toString())
                            })
                    disposable.bindToActivityLifecycle(activity)
                } else {
                    val currentMe = coterie.me
                    currentMe?.let { me ->
                        coterieLiveData?.value?.me?.let { me.role = it.role }
                    }
                    // Same role adjustment as in the open-area branch.
                    if (currentMe != null && currentMe.role == UserRole.member) {
                        AreaDetailStore.get(partitionId ?: "")?.partition_admin_ids?.let { partitionAdminIds ->
                            if (partitionAdminIds.contains(currentMe.id ?: "")) {
                                currentMe.role = UserRole.partition_admin
                            }
                        }
                    }
                    labels?.let { data ->
                        val list = ArrayList<Label>()
                        coterie.pinned_labels?.filter {
                            LabelPermissions.canEditLabel(it, currentMe) && it.type_name == LabelType.normal.name
                        }?.forEach {
                            // The flags are set on clones rather than on the entries of
                            // coterie.pinned_labels.
                            val label = it.clone()
                            label.clicked = it.id == defaultLabel?.id
                            label.pinned = true
                            list.add(label)
                        }
                        // The list is published even when empty, for example when pinned_labels is
                        // null.
                        data.value = list
                    }
                }
            }
        }
    }

    private fun loadPermissions(permissions: Array<String>, partitionId: String?) {
        // PermissionRequester answers through the callback, which publishes the result to
        // permissionResponse; nothing is requested without a coterie identifier.
        currentCoterie?.identifier?.let { identifier ->
            coterieRepository.requestPermissions(identifier, partitionId, permissions) { permissionResponse?.value = it }
        }
    }

    /**
     * TypeToken subclasses keep the generic type at runtime so Gson can decode ArrayList<String>
     * and the model classes; tokens naming the same type yield the same Type and are
     * interchangeable.
     */
    class StringListTypeToken : TypeToken<java.util.ArrayList<String>>()

    class CoterieTypeToken : TypeToken<Coterie>()

    class LabelTypeToken : TypeToken<Label>()

    class PartitionTypeToken : TypeToken<Partition>()

    class TagListTypeToken : TypeToken<java.util.ArrayList<String>>()

    class RestoreCoterieTypeToken : TypeToken<Coterie>()

    class RestoreLabelTypeToken : TypeToken<Label>()

    class RestoreTagListTypeToken : TypeToken<java.util.ArrayList<String>>()

    class RestoreFileListTypeToken : TypeToken<java.util.ArrayList<String>>()

    class RestorePartitionTypeToken : TypeToken<Partition>()

}
