/*
 * Shows a level-up dialog for a LevelUpMsg that the caller stores with setLevelUpMsg before the
 * view is built. createContentView inflates the layout, wires the close icon to dismiss and, when
 * a message is present, loads the level icon with Glide. When reach_level_flag is true it also
 * switches to the variant with an extra reward row. With no message set, only the inflated layout
 * and its close button are set up.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R as ViewIds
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
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as visibleIf
import com.renrorel.german.utils.levelIconUrl

class LevelUpDialog : BaseFragmentDialog() {

    /**
     * Read only in createContentView, so it has to be set before the dialog's view is created;
     * null leaves the icon and reward views as the layout defines them.
     */
    private var levelUpMsg: LevelUpMsg ?= null
    init {
        canceledOnTouchOutside = false
    }

    fun setLevelUpMsg(levelUpMsg: LevelUpMsg?) {
        this.levelUpMsg = levelUpMsg
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val content = inflater.inflate(R.layout.layout_level_up_dialog, group, false)
        content.findViewById<AppCompatImageView>(ViewIds.id.close).setOnClickListener { dismiss() }
        levelUpMsg?.let {
            // The level's icon URL is handed to Glide as the image source.
            val imageUrl = levelIconUrl(it.level)
            Glide.with(attachedContext).load(imageUrl)
                .into(content.findViewById<AppCompatImageView>(ViewIds.id.level))
            // Only an explicit true takes this branch; null or false keeps the plain text view.
            // The branch shows the extra row and top text, hides the plain text and moves the icon
            // down to a 70dp top margin.
            if (it.reach_level_flag == true) {
                content.findViewById<LinearLayout>(ViewIds.id.llExtra).visibility = View.VISIBLE
                content.findViewById<AppCompatTextView>(ViewIds.id.textTop).visibility = View.VISIBLE
                content.findViewById<AppCompatTextView>(ViewIds.id.text).visibility = View.GONE
                val iconImageView = content.findViewById<AppCompatImageView>(ViewIds.id.icon)
                val iconLayoutParams =
                    content.findViewById<AppCompatImageView>(ViewIds.id.icon).layoutParams as ConstraintLayout.LayoutParams
                iconLayoutParams.topMargin = dp2px(70f)
                iconImageView.layoutParams = iconLayoutParams
                // A missing exp value counts as 0, so the exp line hides, while a missing coin
                // value counts as 10, so the coin line stays visible: null reach_level_coins gives
                // visibleIf(true) and a text formatted with 10.
                content.findViewById<AppCompatTextView>(ViewIds.id.tvExtraExp)
                    .visibleIf((it.reach_level_exp ?: 0) > 0)
                content.findViewById<AppCompatTextView>(ViewIds.id.tvExtraCoins)
                    .visibleIf((it.reach_level_coins ?: 10) > 0)
                // Both reward lines use the same item_score2 pattern, filled with the same
                // defaults as the visibility checks above so text and visibility agree.
                content.findViewById<AppCompatTextView>(ViewIds.id.tvExtraExp).text =
                    string(R.string.item_score2).format(it.reach_level_exp ?: 0)
                content.findViewById<AppCompatTextView>(ViewIds.id.tvExtraCoins).text =
                    string(R.string.item_score2).format(it.reach_level_coins ?: 10)
            }
        }
        return content
    }
}
