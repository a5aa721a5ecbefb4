package com.renrorel.german.widget.card

/** The punch-history shortcut of a punch-note card in the topic feed. */
typealias PunchTopicClickListener = PunchHistoryClickListener
