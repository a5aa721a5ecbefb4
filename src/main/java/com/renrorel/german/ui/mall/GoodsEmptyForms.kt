package com.renrorel.german.ui.mall

import com.renrorel.german.model.Empty
import com.renrorel.german.widget.card.EmptyViewHolder

/** Binds [data] to a holder that is shown outside a list (the decompiled call form of bindData). */
internal fun EmptyViewHolder.a(data: Empty) = bindData(data, emptyList())
