/*
 * Each getter returns, and each setter assigns, the matching State property of EditorBase, so a
 * short name and its property are always the same value; the extensions keep no storage of their
 * own.
 */
package com.renrorel.german.ui.editor.impl

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.model.Partition
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel

/*
 * The editor's LiveData under the short names the topic editors use (`coterie?.value = ..`). They are
 * extensions, not members, so the punch editor's own plain fields of the same names (the values it
 * was started with) do not clash with them.
 */

internal var EditorBase.coterie: MutableLiveData<Coterie>?
    get() = coterieState
    set(value) { coterieState = value }

internal var EditorBase.label: MutableLiveData<Label>?
    get() = labelState
    set(value) { labelState = value }

internal var EditorBase.partition: MutableLiveData<Partition>?
    get() = partitionState
    set(value) { partitionState = value }

internal var EditorBase.spaceActivity: MutableLiveData<SpaceActivity>?
    get() = spaceActivityState
    set(value) { spaceActivityState = value }

/**
 * Like the others this holds a nullable LiveData, so callers use ?. before value, and assigning
 * null stores null in editorModelState.
 */
internal var EditorBase.editorModel: MutableLiveData<TypeEditorExtModel>?
    get() = editorModelState
    set(value) { editorModelState = value }

/** FileUploadPresenter's name for its base class. */
typealias ImplBase = EditorBase
