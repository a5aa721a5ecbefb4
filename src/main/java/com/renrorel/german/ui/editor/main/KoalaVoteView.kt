/*
 * Shows a Vote inside the editor by wrapping it in a preview TopicVote and handing that to a
 * VoteView. KBaseView asks for the content view while it is still being built, so voteView is
 * created there. The init block then binds the Vote given to the constructor, and bindData can be
 * called again later with another Vote.
 */
package com.renrorel.german.ui.editor.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import com.renrorel.german.model.KBaseData
import com.renrorel.german.model.Topic
import com.renrorel.german.model.Vote
import com.renrorel.german.widget.VoteView
import com.renrorel.german.widget.card.TopicVote

/**
 * A vote block of the rich editor: the vote as the topic will show it, not yet open for voting.
 */
@SuppressLint("ViewConstructor")
class KoalaVoteView(context: Context, var mData: Vote) : KBaseView(context) {

    /**
     * Declared lateinit with no initializer, so the value assigned from the superclass constructor
     * is not overwritten when this class's own fields are set.
     */
    private lateinit var voteView: VoteView

    private var contentClickListener: KoalaRichEditorView.Callbacks.OnContentClickListener? = null

    override val onContentClickListener: KoalaRichEditorView.Callbacks.OnContentClickListener?
        get() = contentClickListener

    fun setOnContentClickListener(listener: KoalaRichEditorView.Callbacks.OnContentClickListener?) {
        contentClickListener = listener
    }

    /** Called while KBaseView is built, before this class's fields are set. */
    override fun getContentView(): View {
        voteView = VoteView(context)
        return voteView
    }

    override fun bindData(data: KBaseData) {
        // Any KBaseData that is not a Vote throws ClassCastException here.
        mData = data as Vote
        voteView.setData(TopicVote(Topic().apply { vote = mData }, "").apply { isPreview = true })
    }

    init {
        // Runs after getContentView, so voteView already exists when the first bind happens.
        bindData(mData)
    }
}
