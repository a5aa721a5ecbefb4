package com.renrorel.german.ui.im.event

/** Asks the new-chat screen to pick the members from one of the user's group chats. */
class ChoiceFromGroupChatEvent
