package com.renrorel.german.widget.dialog

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.network.viewmodel.PunchViewModel

/*
 * The forms the topic menu's extracted actions (DeleteTopicAction, OpenTopicEditorAction, ...) call on the dialog.
 */

/** The host activity's punch view model: the instance the dialog itself takes in initViewModels. */
internal fun MoreTopicDialog.getPunchViewModel(): PunchViewModel =
    ViewModelProvider(context as AppCompatActivity).get(PunchViewModel::class.java)

/** The coterie the menu's topic belongs to. */
internal val MoreTopicDialog.coterieId: String get() = identifier
