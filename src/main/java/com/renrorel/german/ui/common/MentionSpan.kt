/*
 * Marks a mentioned user in text as a bold, coloured URLSpan whose URL is the user's id, with
 * clicks doing nothing.
 */
package com.renrorel.german.ui.common

import android.text.TextPaint
import android.text.style.URLSpan
import android.view.View
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.ui.login.UserInfo

/**
 * The property getter is renamed to user on the JVM so it does not clash with the explicit
 * getUser().
 */
class MentionSpan(private val identifier: String, @get:JvmName("user") val user: UserInfo, private val defaultColor: Int) :
    URLSpan(user.id) {


    fun getUser(): UserInfo {
        return user
    }

    override fun getSpanTypeId(): Int {
        return 160500112
    }


    override fun updateDrawState(ds: TextPaint?) {
        // A defaultColor of 0 means use the coterie theme colour. If the coterie, its space or its
        // theme colour is missing, the early return leaves the paint unchanged, so the text is
        // neither recoloured nor bolded.
        val color = if (defaultColor == 0) {
            val coterie = SingleCoterieCache.instance.getCoterie(identifier) ?: return

            val theCoterie = coterie.space ?: return

            val appearance = theCoterie.theme_color ?: return
            appearance.color()
        } else {
            defaultColor
        }

        ds?.color = color //设置文本颜色
        ds?.isFakeBoldText = true
    }

    override fun onClick(widget: View?) {
        // Suppress URLSpan's default link opening
    }

}
