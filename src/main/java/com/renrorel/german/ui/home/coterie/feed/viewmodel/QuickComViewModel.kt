/*
 * Holds the state of a comment or reply being written. The submitting flag, the picked file and
 * the styled input text all come from one CommentRepository, and each is also exposed under a
 * second name that the comment screen uses. Posting is delegated to the repository, and
 * toHtmlContent turns the styled text into an HTML string.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel

import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.common.MentionSpan
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.CommentRepository

import io.reactivex.disposables.Disposable

import java.util.regex.Pattern

import org.jsoup.Jsoup

class QuickComViewModel : ViewModel() {

    private val repository = CommentRepository()

    /**
     * These are the repository's own LiveData objects, not copies, so a value set here is seen by
     * the repository and the other way round.
     */
    val submitting = repository.loadingState
    val fileData = repository.uploadedFile
    val formattedText: MutableLiveData<SpannableString> = repository.highlightedText

    /** The text for the input box (the comment screen's name for [formattedText]). */
    val inputText: MutableLiveData<SpannableString> get() = formattedText

    /** The picked image of the comment (the comment screen's name for [fileData]). */
    val pickedImage get() = fileData

    /**
     * Each setter uses LiveData.setValue, so it must be called on the main thread.
     */
    fun setSubmitting(submit: Boolean) {
        submitting.value = submit
    }

    fun setFileData(data: FileData?) {
        fileData.value = data
    }

    fun setFormattedText(commentText: SpannableString) {
        formattedText.value = commentText
    }

    /**
     * Returns the repository's Disposable and keeps no reference to it, so the caller owns it and
     * must dispose it.
     */
    fun postTopicComment(
        identifier: String,
        topic: Topic,
        commentText: String,
        data: FileData?
    ): Disposable {
        return repository.submitTopicComment(identifier, topic, commentText, data)
    }

    fun postReplyComment(
        identifier: String,
        comment: CommentReply,
        commentText: String,
        data: FileData?,
        topicId: String?,
    ): Disposable {
        return repository.submitReplyComment(identifier, comment, commentText, data, topicId)
    }

    // Builds HTML from the formatted text; mentions become "@<encoded nickname>" and
    // non-http links are rewritten with the at_info_template format.
    fun toHtmlContent(): String {
        // Example: for "hi X there" with a MentionSpan over X (3..4) and nickname "Ann Lee", the
        // builder gets "hi ", then "@Ann+Lee" carrying the same span. The cursor then moves to 4,
        // and the tail " there" is appended.
        val span = SpannableStringBuilder().apply {
            var cursor = 0
            formattedText.value?.let { ss ->
                var length = ss.length
                // Spans must not overlap. They are sorted by start so cursor never passes
                // spanStart.
                ss.getSpans(
                    0, ss.length,
                    MentionSpan::class.java
                )?.sortedBy { ss.getSpanStart(it) }?.forEach {
                    val spanStart = ss.getSpanStart(it)
                    append(ss.subSequence(cursor, spanStart))
                    val user = "@${
                        java.net.URLEncoder.encode(
                            it.getUser().nickname,
                            "utf-8"
                        )
                    }"
                    val before = this.length
                    append(user)
                    setSpan(it, before, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    cursor = ss.getSpanEnd(it)
                }
                append(
                    ss.subSequence(
                        cursor,
                        length
                    )
                )
            }
        }

        // Html.toHtml writes strikethrough as <strike>, and it is renamed to <del> here.
        var html = Html.toHtml(span)
            .replace("<strike>".toRegex(), "<del>")
            .replace("</strike>".toRegex(), "</del>")

        if (html.isEmpty()) {
            return ""
        }
        val doc = Jsoup.parse(html.trim())
        // With pretty printing off, Jsoup adds no line breaks or indentation, so the anchor
        // strings matched below stay exactly as Html.toHtml wrote them.
        doc.outputSettings().prettyPrint(false)
        val qt = doc.body().html()
        val matcher = mentionLinkPattern.matcher(qt)
        var result = qt
        while (matcher.find()) {
            val id = matcher.group(1)
            // Links whose href starts with http are left unchanged. Every other link is rebuilt
            // from its href and its link text, which is URL-decoded and then HTML-escaped, so
            // characters such as < or & become entities.
            if (!id.startsWith("http")) {
                val nickname = TextUtils.htmlEncode(java.net.URLDecoder.decode(matcher.group(2), "utf-8"))
                val at = matcher.group(0)
                val newAt = String.format(
                    string(R.string.at_info_template),
                    id,
                    nickname
                )
                // String.replace rewrites every copy of the matched anchor at once, while the
                // matcher keeps scanning the unchanged qt.
                result = result.replace(at, newAt)
            }
        }
        return result
    }

    private val mentionLinkPattern = Pattern.compile("<a href=\"([^\"]*)\">((?:(?!</a>).)*?)</a>")

    private val mentionPattern =
        Pattern.compile("<a href=\"([^\"]*)\">@(</a><a href=\"\\1\">)((?:(?!</a>).)*?)(</a><a href=\"\\1\">) </a>")
}
