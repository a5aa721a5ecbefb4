/*
 * Supplies an EditorBase in which every override except getActivity does nothing, so setup,
 * selection, intent, upload, attachment and release calls all return without effect. EditorFactory
 * returns it for any editor type string it does not recognise.
 */
package com.renrorel.german.ui.editor.impl

import android.content.Intent
import com.renrorel.german.model.Att
import com.renrorel.german.model.Label
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.main.FileData
import io.reactivex.Observable

class DefaultEditor(activity: AppBaseActivity) : EditorBase(activity) {
    /**
     * Kept as a private property so getActivity can hand back the same activity that was passed to
     * the EditorBase constructor.
     */
    private val activity = activity

    override fun getActivity(): AppBaseActivity {
        return activity
    }

    override fun setupViews() {
        // 默认实现 - 不做任何操作
    }

    override fun onItemSelected(position: Int) {
        // 默认实现 - 不做任何操作
    }

    override fun handleIntent(intent: Intent?) {
        // 默认实现 - 不做任何操作
    }

    /**
     * Neither observable is subscribed here, so no upload runs through this editor.
     */
    override fun submitUpload(
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // 默认实现 - 不做任何操作
    }

    override fun bindUploadObservables(
        uploadFiles: List<FileData>,
        tripleObservable: Observable<Triple<List<Label>, List<FileData>, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // 默认实现 - 不做任何操作
    }

    override fun release() {
        // 默认实现 - 不做任何操作
    }

    override fun submitAttachments(
        tripleObservable: Observable<Triple<List<Label>, Att, String>>,
        extTripleObservable: Observable<Triple<Any, Any, Any>>
    ) {
        // 默认实现 - 不做任何操作
    }
}
