/*
 * Receives a loading flag and writes it straight into the activity's autoLoad property.
 */
package com.renrorel.german.ui.home.coterie.detail

class LoadingCallback(private val space: String?, private val activity: CommentDetailActivity) : (Boolean) -> Unit {
    override fun invoke(loading: Boolean) {
        setLoading(loading)
    }
    private fun setLoading(loading: Boolean) {
        activity.autoLoad = loading
    }

}
