/*
 * Every method has an empty default, so a block overrides only what it supports; getCachedView
 * gives null for blocks without a cache, and callers must allow for that.
 */
package com.renrorel.german.ui.editor.main

import android.view.View
import com.renrorel.german.model.KBaseData

/**
 * One block of the rich editor (a text, an image, a video, an audio, a file, a link, a vote, a
 * goods item ...), as KoalaRichEditorView holds them in its column.
 */
interface EditorItem {

    /** Order mode: the block shows its drag handle and can be moved; its other touches are off. */
    fun setDragMode(enabled: Boolean) {}

    /** Recomputes the block's margins after the blocks around it changed. */
    fun refreshMargin() {}

    /** Shows [data] in a block built on KBaseView (votes, goods). */
    fun bindData(data: KBaseData) {}

    /** A child view of the block, looked up once. */
    fun getCachedView(resId: Int): View? = null

    /**
     * Plain Int codes compared with parseType's result, so each value must stay distinct for every
     * card kind to keep its own card class.
     */
    companion object {
        /** The kinds of link card (UrlCardHelper.parseType), each written with its own card class. */
        const val TYPE_LINK = 0
        const val TYPE_ARTICLE = 1
        const val TYPE_PAGE = 2
        const val TYPE_MUSIC = 3
        const val TYPE_VIDEO = 4
    }
}
