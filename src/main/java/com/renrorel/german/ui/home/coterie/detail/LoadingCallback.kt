package com.renrorel.german.ui.home.coterie.detail

/**
 * The flag is copied to autoLoad; space is never read.
 */
class LoadingCallback(private val space: String?, private val activity: CommentDetailActivity) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        setLoading(p1)
    }
    private fun setLoading(p1: Boolean) {
        activity.autoLoad = p1
    }

}
