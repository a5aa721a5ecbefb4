/*
 * Kinds of notification rows shown in chat, kept by name from shrinking through @Keep.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

@Keep 
enum class ViewNotificationType {
    InviteMember,
    KickMember,
    TimeTag,
    MuteTeam,
    UnMuteTeam,
    NotMember,
    Shutup,
    RecallMessage,
    SharedTopic,
    vipCard,
    vote,
    sharedPublicGroupChat,
    live,
    course,
    goods,
}
