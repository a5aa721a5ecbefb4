package com.renrorel.german.ui.home

import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.widget.OnLoadMoreListener

/*
 * The names the home screens' code calls for members of the base screens.
 */

/** The base screen's load-more listener. */
fun AppBaseActivity.getLoadMoreListener(): OnLoadMoreListener = loadMoreListener
