package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.renrorel.german.LevelUpMsg
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getString2
import com.renrorel.german.extension.visibleIf
import com.renrorel.german.utils.formatIntegerText

/**
 * Shows a level-up result; the message must be set before the view is created, since it is read
 * only in createContentView.
 */
class LevelUpDialog : BaseFragmentDialog() {

    private var levelUpMsg: LevelUpMsg ?= null
    init {
        setCanceledOnTouchOutside(false)
    }

    fun setLevelUpMsg(levelUpMsg: LevelUpMsg?) {
        this.levelUpMsg = levelUpMsg
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = inflater.inflate(R.layout.layout_level_up_dialog, group, false)
        content.findViewById<AppCompatImageView>(R.id.close).setOnClickListener { dismiss() }
        // With no message only the close button is wired; the level image and extra rewards stay
        // as the layout defines them.
        levelUpMsg?.let {
            // The formatted level value is handed to Glide as the image source.
            val imageUrl = it.level.formatIntegerText()
            Glide.with(attachedContext).load(imageUrl)
                .into(content.findViewById<AppCompatImageView>(R.id.level))
            // Only an explicit true shows the extra-reward block; null is treated like false.
            if (it.reach_level_flag == true) {
                content.findViewById<LinearLayout>(R.id.llExtra).visibility = View.VISIBLE
                content.findViewById<AppCompatTextView>(R.id.textTop).visibility = View.VISIBLE
                content.findViewById<AppCompatTextView>(R.id.text).visibility = View.GONE
                val iconImageView = content.findViewById<AppCompatImageView>(R.id.icon)
                val iconLayoutParams =
                    content.findViewById<AppCompatImageView>(R.id.icon).layoutParams as ConstraintLayout.LayoutParams
                // Pushes the icon 70dp down to make room for the extra-reward rows shown above.
                iconLayoutParams.topMargin = dp2px(70f)
                iconImageView.layoutParams = iconLayoutParams
                content.findViewById<AppCompatTextView>(R.id.tvExtraExp)
                    .visibleIf((it.reach_level_exp ?: 0) > 0)
                content.findViewById<AppCompatTextView>(R.id.tvExtraCoins)
                    .visibleIf((it.reach_level_coins ?: 10) > 0)
                content.findViewById<AppCompatTextView>(R.id.tvExtraExp).text =
                    getString2(R.string.item_score2).format(it.reach_level_exp ?: 0)
                content.findViewById<AppCompatTextView>(R.id.tvExtraCoins).text =
                    getString2(R.string.item_score2).format(it.reach_level_coins ?: 10)
            }
        }
        return content
    }
}
