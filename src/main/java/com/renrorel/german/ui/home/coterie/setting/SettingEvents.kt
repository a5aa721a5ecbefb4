package com.renrorel.german.ui.home.coterie.setting

/** The space's info (name, icon, background, join settings) changed on the server. */
class SpaceUpdateEvent(val identifier: String)

/** The space was handed over to another member. */
class SpaceTransferEvent
