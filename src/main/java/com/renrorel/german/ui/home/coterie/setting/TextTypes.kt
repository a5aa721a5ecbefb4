/*
 * String keys for the three texts that CoterieDescActivity edits, plus a name the join settings
 * use for the question key.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.utils.AppConfig

/**
 * The texts CoterieDescActivity edits (its "textType" extra): the space description, the join question and a
 * group chat's description.
 */
object TextTypes {
    const val spaceDesc = "space_desc"
    const val question = "question"
    const val groupChatDesc = "group_chat_desc"
}

/** The join question's text type, under the name the join settings use. */
internal fun AppConfig.CoterieUtils.joinQuestionType() = TextTypes.question
