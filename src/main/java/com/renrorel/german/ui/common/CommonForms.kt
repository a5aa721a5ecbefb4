/*
 * Thin adapters that give the profile screens the call shapes they expect, each forwarding to an
 * existing function. The imported extensions are renamed so they do not clash with the top-level
 * putInt and truncate here.
 */
package com.renrorel.german.ui.common

import android.app.Activity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.detail.CoterieDetailActivity
import com.renrorel.german.utils.putInt as putIntPref
import com.renrorel.german.extension.truncate as truncateTo

// Call forms of the profile screens for members of shared classes.

/** Opens the topic; [showComment] goes straight to its comments. */
internal fun CoterieDetailActivity.Companion.launch(
    activity: Activity, coterieId: String, topicId: String, showComment: Boolean
) = launch(activity, coterieId, topicId, toComment = showComment)

/** Stores [value] under [key] in the app's preferences (the Java-static form of Context.putInt). */
internal fun putInt(context: android.content.Context, key: String, value: Int?) {
    // putIntPref is the imported Context.putInt; a null value is passed on as it is.
    context.putIntPref(key, value)
}

/** [text] cut to [maxLen] characters (the Java-static form of String.truncate). */
internal fun truncate(text: String, maxLen: Int): String = text.truncateTo(maxLen)

/** The link icon span, shifted down by [offset] px (vertical alignment is the baseline). */
internal fun VerticalOffsetImageSpan(d: android.graphics.drawable.Drawable, offset: Int) =
    com.renrorel.german.widget.VerticalOffsetImageSpan(d, android.text.style.DynamicDrawableSpan.ALIGN_BASELINE, offset)

/** Shows or hides the screen's loading indicator. */
internal fun com.renrorel.german.ui.base.AppBaseActivity.setLoading(isLoading: Boolean) = loading(isLoading)
