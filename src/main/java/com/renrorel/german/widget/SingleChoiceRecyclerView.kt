package com.renrorel.german.widget

import androidx.recyclerview.widget.RecyclerView

/** The chat setting screens' list (a plain RecyclerView in their layouts), under the name they read it by. */
typealias SingleChoiceRecyclerView = RecyclerView
