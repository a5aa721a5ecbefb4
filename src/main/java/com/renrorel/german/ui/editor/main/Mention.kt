package com.renrorel.german.ui.editor.main

/** A mentioned member (id, shown name) as the punch note editor inserts it. */
typealias Mention = EditorAtInfo
