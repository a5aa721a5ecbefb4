/*
 * Lets the group chat detail screen read the settings view model's conditions and success, the
 * text carried by three edit events, and a home-screen launcher. The launcher accepts a
 * message-tab flag but drops it before calling startWithCoterie.
 */
package com.renrorel.german.ui.im

import android.app.Activity
import com.renrorel.german.NewHomeActivity
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.home.coterie.setting.LabelTextEvent
import com.renrorel.german.ui.home.coterie.setting.TextEvent
import com.renrorel.german.ui.home.coterie.setting.ValueEvent
import com.renrorel.german.ui.im.setting.ChatSettingViewModel

// The group chat detail screen's forms of the view model, events and launchers it uses.

internal fun ChatSettingViewModel.getConditions() = conditions

/**
 * Returns the view model's success member itself, like conditions above.
 */
internal fun ChatSettingViewModel.getSuccess() = success

/** The edited text an event carries. */
internal val ValueEvent.value: String get() = string
/**
 * LabelTextEvent and TextEvent both keep their text in string, like ValueEvent.
 */
internal val LabelTextEvent.label: String get() = string
internal val TextEvent.text: String get() = string

/** Opens the home screen on the chat's space (the home screen reads no extra for the message tab). */
internal fun NewHomeActivity.Companion.startWithCoterie(act: Activity, toTabMessage: Boolean, coterie: Coterie?) =
    startWithCoterie(act, coterie)
