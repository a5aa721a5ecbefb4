package com.renrorel.german.widget.card

/*
 * EventBus events posted by the coterie settings rows (CoterieRightItemHolder).
 */

/** The group chat's member-limit row was tapped. */
class GroupChatMemberLimitEvent

/** The grade rule was read (the member opened the grades screen from its row). */
class RuleReadEvent
