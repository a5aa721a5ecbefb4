/*
 * Runs a topic editor screen for one coterie. It reads the coterie from the launching intent,
 * shows any saved local draft and then deletes it from storage. When item 0 is selected, it loads
 * the chosen area's detail, permission, activity and editable labels into LiveData fields
 * inherited from EditorBase. On submit it builds an UploadTopic from the editor's labels, files
 * and text, saves it, starts a background service for the coterie and closes the activity with
 * RESULT_OK. handleIntent must run first, because the draft query and every remote loader are
 * skipped while mCoterie or its identifier is null.
 */
package com.renrorel.german.ui.editor.impl

import com.renrorel.german.widget.dialog.isOpenArea
import android.app.Activity
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.room.EmptyResultSetException
import com.google.gson.reflect.TypeToken
import com.renrorel.german.R
import com.renrorel.german.api.request.GetPermissionByNameResponse
import com.renrorel.german.api.response.AreaDetail
import com.renrorel.german.api.response.LabelResponse
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.model.Att
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.LabelType
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.req.AreaRepository as AreaReq
import com.renrorel.german.network.req.CoterieReq
import com.renrorel.german.network.req.LabelRepository as LabelReq
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.service.ServiceLauncher
import com.renrorel.german.utils.Config
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.LabelPermissions
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logError
import com.renrorel.german.AreaDetailStore
import com.renrorel.german.SingleCoterieCache
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.Triple

/**
 * Presenter for creating a topic. It holds the current coterie and partition, and it publishes
 * results only through the LiveData fields that its init block creates.
 */
class TopicEditPresenter(private val activity: AppBaseActivity) : EditorBase(activity) {

    /**
     * Set only by handleIntent. It stays null when the intent has no data, and then most work in
     * this class is skipped.
     */
    private var mCoterie: Coterie? = null
    /**
     * The last partition whose detail was requested. ossTokenObservable compares against it so
     * that the same area's detail is not fetched twice in a row.
     */
    private var mPartition: Partition? = null
    private val mTopicEditorRepository = TopicEditorRepository()

    /**
     * The inherited LiveData fields are written with safe calls (?.value = …), so any field not
     * created here would silently drop every update.
     */
    init {
        publishing = MutableLiveData()
        draftTopic = MutableLiveData()
        coterie = MutableLiveData()
        labels = MutableLiveData()
        partition = MutableLiveData()
        permissionByName = MutableLiveData()
        spaceActivity = MutableLiveData()
    }

    override fun getActivity(): AppBaseActivity {
        return activity
    }

    override fun handleIntent(intent: Intent?) {
        intent?.data?.apply {
            // The coterie arrives as a JSON string in a query parameter of the intent's URI and is
            // parsed with the shared Gson instance.
            mCoterie = Config.GSON
                .fromJson<Coterie>(getQueryParameter(KeyConstants.KEY_COTERIE), object : TypeToken<Coterie>() {}.type)
        }
    }


    override fun setupViews() {
        mCoterie?.let { coterie?.value = it }
        // The cached copy, not the intent copy, decides whether the coterie has open areas. A
        // missing identifier is looked up as an empty string.
        val coterie = SingleCoterieCache.getCoterie(mCoterie?.identifier ?: "")
        if (coterie?.isOpenArea == true) {
            // Open-area coteries start with a placeholder partition: its id is empty and its name
            // is the "choose area" string. Later code that reads partition?.value?.id sees an
            // empty id until a real area is loaded.
            partition?.value = Partition("").apply {
                name = activity.getStringRes(R.string.choice_area)
            }
        } else {
            partition?.value = null
        }


        allowDraft?.value = true
        mCoterie?.identifier
            ?.let {
                // Looks up a locally stored draft for this coterie. The empty-result error from a
                // query with no rows goes to EmptyResultErrorHandler instead of the success
                // branch.
                mTopicEditorRepository.queryLocalDraftTopic(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { draft ->
                            draftTopic?.value = draft
                            // The draft is removed from storage on an IO thread as soon as it is
                            // shown. From then on its content lives only in draftTopic, and the
                            // outcome of the clear is ignored.
                            Completable.create { emitter ->
                                mTopicEditorRepository.clearDraftTopic(draft)
                                emitter.onComplete()
                            }.subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                },
                                    {
                                    })

                        },
                        EmptyResultErrorHandler()
                    )
                    .apply {
                        bindToActivityLifecycle(activity)
                    }
            }
    }


    /**
     * Saving happens on the upload path; nothing is sent from this method. The record is written
     * locally, and the service started below is given the coterie identifier.
     */
    override fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        tripleObservable
            .map {
                // Each emission of the label/file/content triple becomes one UploadTopic.
                UploadTopic().apply {
                    title = editorText.value ?: ""
                    // When editing a restored draft, its id carries over to the new record.
                    draftTopic?.value?.let { draft -> id = draft.id }
                    topicId = ""
                    // With the open-area placeholder or no partition, partitionId is the empty
                    // string.
                    partitionId = partition?.value?.id ?: ""
                    content = it.third
                    groupId = mCoterie?.identifier ?: ""
                    // Labels and file data are stored as JSON strings, not as related rows.
                    tags = Config.GSON.toJson(it.first)
                    fileList = Config.GSON.toJson(it.second)
                    upload = 2
                    type = "1"
                }
            }
            .compose(RxTransformers.defaultIoTransformer())
            .doOnNext {
                logDebug("rxjava2.0", "doOnNext current thread = ${Thread.currentThread().name}")
                // The save runs in doOnNext, ahead of the observeOn(mainThread) switch. The
                // service launch and finish below therefore happen only after the save call has
                // returned without throwing.
                mTopicEditorRepository.saveUploadTopic(it)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                logDebug(
                    "rxjava2.0",
                    "subscribe current thread = ${Thread.currentThread().name}"
                )

                // If the coterie identifier is null, the subscriber returns here. The service is
                // not started and the activity stays open.
                ServiceLauncher.start(activity, mCoterie?.identifier ?: return@subscribe)
                activity.run {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, LogWarnErrorConsumer())
            .apply {
                bindToActivityLifecycle(activity)
            }
    }

    /**
     * If a draft is showing, it is cleared again on an IO thread before the activity finishes.
     * With no draft, the activity finishes at once.
     */
    override fun release() {
        if (draftTopic?.value != null) {
            val topic = draftTopic?.value!!
            Completable.create {
                mTopicEditorRepository.clearDraftTopic(topic)
                it.onComplete()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    activity.finish()
                },
                    {

                    })
        } else {
            activity.finish()
        }
    }

    /**
     * Only position 0 triggers loading; every other position is ignored.
     */
    override fun onItemSelected(position: Int) {
        when (position) {
            0 -> ossTokenObservable()
        }
    }

    private fun ossTokenObservable() {
        // The area detail is fetched only for a non-null partition whose id differs from the last
        // one. For example, picking area "a" twice loads its detail once. Permission, activity and
        // labels below still reload on every call.
        if (partitionLiveData?.value != null && partitionLiveData?.value?.id != mPartition?.id) {
            mPartition = partitionLiveData?.value
            mPartition?.id?.apply {
                // load area info
                loadAreaDetail(this)
            }
        }
        // check permission
        checkPermission(mPartition?.id)
        // load activity
        loadActivity(mPartition?.id)
        // With no partition selected, labels are requested for the empty area id.
        loadAreaLabels(mPartition?.id ?: "")
    }

    private fun checkPermission(areaId: String?) {
        mCoterie?.apply {
            val identifier = identifier ?: return@apply
            // Asks the server whether the user holds the create_daka permission in this area. The
            // area id may be null, meaning no area was chosen.
            CoterieReq.checkPermission(
                identifier,
                areaId,
                Permissions.create_daka.name
            )
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse(identifier))
                .subscribe({ permission ->
                    permissionByName?.value = permission
                }, IgnorePermissionErrorConsumer())
                .apply {
                    bindToActivityLifecycle(activity)
                }
        }
    }

    private fun loadActivity(areaId: String?) {
        mCoterie?.apply {
            val identifier = identifier ?: return@apply
            AreaReq.getAreaActivity(identifier, areaId ?: "")
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse(identifier, true, false))
                .subscribe({ spaceActivityResponse ->
                    spaceActivity?.value = spaceActivityResponse
                }, { t: Throwable ->
                    if (t is ServerThrowable) {
                        // A server error with code "-1" clears the current activity. Any other
                        // server error shows its message as a toast. Non-server errors change
                        // nothing.
                        if (t.response.error.code != "-1") {
                            ToastUtils.show(t.response.error.message)
                        } else {
                            spaceActivity?.value = null
                        }
                    }
                })
                .apply {
                    bindToActivityLifecycle(activity)
                }
        }

    }

    private fun loadAreaDetail(area: String) {
        mCoterie?.apply {
            val identifier = identifier ?: return@apply
            AreaReq.getAreaDetail(identifier, area)
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse(identifier))
                .subscribe({
                    // The detail is cached under the coterie identifier. Its partition then
                    // replaces the current partition value, for example replacing the placeholder
                    // with real data.
                    AreaDetailStore.put(identifier, it)

                    partition?.value = it.partition
                }, IgnoreErrorConsumer())
                .apply {
                    bindToActivityLifecycle(activity)
                }
        }
    }

    private fun loadAreaLabels(area: String) {
        mCoterie?.run {
            identifier?.let { id ->
                val coterie = SingleCoterieCache.getCoterie(id) ?: return@run

                // Open-area coteries fetch the area's labels from the server. Other coteries use
                // the pinned labels from the cached coterie.
                if (coterie.isOpenArea) {
                    LabelReq.areaLabels(id, area)
                        .compose(RxTransformers.defaultTransformer())
                        .compose(RxTransformers.handleResponse(id))
                        .subscribe({
                            val user = coterie.me
                            if (user != null) {
                                // The cached user object gets the role of the coterie held in
                                // LiveData, so later permission checks use that role.
                                coterieLiveData?.value?.me?.let { current -> user.role = current.role }
                            }

                            // A plain member is promoted to partition_admin when their id, or the
                            // empty string if their id is null, appears in the area detail's
                            // partition_admin_ids.
                            if (user?.role == UserRole.member) {
                                val areaDetail = AreaDetailStore.get(area)
                                if (areaDetail?.partition_admin_ids?.contains(user.id ?: "") == true) {
                                    user.role = UserRole.partition_admin
                                }
                            }

                            // Only labels the user may edit and whose type_name is normal are
                            // kept. A null label list yields an empty list.
                            labels?.value = it.labels?.filter { label ->
                                LabelPermissions.canEditLabel(label, user)
                                        && label.type_name == LabelType.normal.name
                            }?.toMutableList() ?: mutableListOf()

                        }, LogErrorConsumer())
                        .apply {
                            bindToActivityLifecycle(activity)
                        }
                } else {

                    val user = coterie.me
                    if (user != null) {
                        coterieLiveData?.value?.me?.let { current -> user.role = current.role }
                    }

                    // Same role adjustment as the open-area branch, done synchronously because no
                    // request is needed.
                    if (user?.role == UserRole.member) {
                        val areaDetail = AreaDetailStore.get(area)
                        if (areaDetail?.partition_admin_ids?.contains(user.id ?: "") == true) {
                            user.role = UserRole.partition_admin
                        }
                    }

                    // Each kept pinned label is added as the value returned by clone(), with
                    // isPinned set to true.
                    labels?.value = mutableListOf<Label>().apply {
                        coterie.pinned_labels
                            ?.filter { label ->
                                LabelPermissions.canEditLabel(label, user)
                                        && label.type_name == LabelType.normal.name
                            }
                            ?.forEach {
                                val clone = it.clone()
                                clone.isPinned = true
                                add(clone)
                            }
                    }

                }
            }
        }
    }

    override fun onFilesSelected(
        uploadFiles: MutableList<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

    }

    override fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {

    }

    /**
     * Reports stream errors at debug level, logging only the message text, which may be "null".
     */
    private class LogErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logDebug("Rxjava2.0", throwable.message.toString())
        }
    }

    /**
     * Same as LogErrorConsumer but at error level. It is used for failures while saving an upload.
     */
    private class LogWarnErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            logError("Rxjava2.0", throwable.message.toString())
        }
    }

    /**
     * Discards the error, so a failed area-detail request leaves the partition and the cache
     * unchanged.
     */
    private class IgnoreErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {

        }
    }

    /**
     * Discards permission-check errors, so permissionByName keeps its previous value.
     */
    private class IgnorePermissionErrorConsumer : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {

        }
    }

    private class EmptyResultErrorHandler : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            val empty = when (throwable) {
                is EmptyResultSetException -> true
                else -> false
            }
        }

    }

}
