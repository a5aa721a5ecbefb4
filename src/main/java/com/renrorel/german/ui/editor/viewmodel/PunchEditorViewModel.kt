/*
 * A ViewModel that holds its own TopicEditorRepository and that repository's topic LiveData, and
 * makes neither public.
 */
package com.renrorel.german.ui.editor.viewmodel

import com.renrorel.german.BaseViewModel

class PunchEditorViewModel : BaseViewModel() {

    private val repository = TopicEditorRepository()

    private val topicLiveData = repository.topicLiveData

}
