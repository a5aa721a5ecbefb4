package com.renrorel.german.ui.editor.hotgoods

import android.view.View

/** The holder's cached view lookup, under the name bindData calls it by. */
internal fun HotGoodsViewHolder.findViewCached(id: Int): View? = a(id)
