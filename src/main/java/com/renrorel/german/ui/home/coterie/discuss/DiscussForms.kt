package com.renrorel.german.ui.home.coterie.discuss

import com.renrorel.german.model.po.FeedPageParam

/** The feed of the discussion [identifier] from its start ([cursor] is the sort key: empty = the default order). */
internal fun FeedPageParam(identifier: String, cursor: String): FeedPageParam = FeedPageParam(identifier, sortKey = cursor)
