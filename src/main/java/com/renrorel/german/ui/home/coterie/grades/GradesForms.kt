package com.renrorel.german.ui.home.coterie.grades

import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.widget.card.RankViewHolder

/** Binds the member's own rank row (outside the list). */
internal fun RankViewHolder.a(data: UserInfo) = bindData(data, emptyList())
