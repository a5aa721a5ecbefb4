package com.renrorel.german.widget

import android.text.SpannableStringBuilder
import java.io.Serializable

/**
 * Rich text kept on Serializable models (Topic, Subject): a SpannableStringBuilder that does not
 * break their serialization. Only the object is serialized, not its text or spans.
 */
class ContentSerializable(text: CharSequence) : SpannableStringBuilder(text), Serializable
