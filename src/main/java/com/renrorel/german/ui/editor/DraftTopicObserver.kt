/*
 * Fills the editor from a draft topic. It decodes the draft's JSON tags, attachment and votes with
 * the app Gson, renders the body with TopicHtmlParser, then copies the title into the view model
 * and the editor. The flag's value is read on each change and passed to rendering.
 */
package com.renrorel.german.ui.editor

import androidx.lifecycle.Observer
import com.renrorel.german.R
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.model.Att
import com.renrorel.german.model.Label
import com.renrorel.german.model.Vote
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.utils.AppConfig
import kotlin.jvm.internal.Ref

/**
 * 监听草稿话题，将其内容、标签、附件、投票与标题填入编辑器。
 */
internal class DraftTopicObserver(
    private val activity: NewEditorActivity,
    private val flag: Ref.BooleanRef
) : Observer<DraftTopic?> {
    override fun onChanged(value: DraftTopic?) {
        // A null draft leaves the editor and view model untouched.
        if (value == null) {
            return
        }
        val content = value.getContent()
        // Each field is a JSON string decoded by the shared Gson, using type tokens so the generic
        // element types survive erasure.
        val tagList = AppConfig.CoterieUtils.gson().fromJson<MutableList<Label>>(
            value.getTags(),
            LabelListTypeTokenForDraft().type
        )
        val attachment = AppConfig.CoterieUtils.gson().fromJson<Att>(
            value.getAttachments(),
            AttTypeToken().type
        )
        val votes = AppConfig.CoterieUtils.gson().fromJson<List<Vote>>(
            value.getVote(),
            VoteListTypeToken().type
        )
        // Current view-model labels and the flag's value at this moment go into the render, so
        // later flag changes do not affect it.
        TopicHtmlParser.renderBodyWithVote(
            activity,
            activity.findViewById(R.id.editor),
            content,
            attachment,
            tagList,
            activity.viewModel().getLabelLiveData()?.value,
            flag.element,
            votes,
        ) {
            // This callback runs after rendering. The editor is flushed only when allowDraft is
            // exactly true; null or false skips it.
            if (activity.viewModel().allowDraft?.value == true) {
                activity.findViewById<KoalaRichEditorView>(R.id.editor).flushEditor()
            }
        }
        // 同步标题；标题非空时写入编辑器并滚动。
        activity.viewModel().getTitleLiveData()?.value = value.getTitle()
        if (!value.getTitle().isNullOrEmpty()) {
            activity.findViewById<KoalaRichEditorView>(R.id.editor).setEditorTitle(value.getTitle())
            activity.findViewById<KoalaRichEditorView>(R.id.editor).getScrollView().scrollToEnd()
        }
    }
}
