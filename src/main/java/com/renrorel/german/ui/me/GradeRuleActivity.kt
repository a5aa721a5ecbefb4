/*
 * Shows a coterie's grade rules: the caller's avatar, an optional "rules updated" time and a list
 * of levels. The companion start method packs the coterie identifier, an optional update time and
 * the level list into the Intent, and onCreate reads them back. Setup runs only if
 * SingleCoterieCache already holds that coterie. The entry and exit slide animations are set in
 * start and in finish, so each direction has a matching pair.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.withIdentifier as formatNeedExp
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.CommonItem1
import com.renrorel.german.ui.base.RxActivity
import com.renrorel.german.utils.Param
import com.renrorel.german.widget.card.CommonItemViewHolder
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.RoundTransformation
import com.werb.library.MoreAdapter
import kotlinx.android.synthetic.main.activity_reward_record.*
import java.io.Serializable

class GradeRuleActivity : RxActivity() {

    /**
     * Holds the RULE_UPDATE_TIME extra and is formatted as a time ago; it stays 0.0 when start was
     * given null, which hides the update-time text.
     */
    private var expValue: Double = 0.0
    private lateinit var levelList: MutableList<CommonItem1>
    private var coterieDetail: CoterieDetailResponse? = null
    private lateinit var identifier: String
    private lateinit var adapter: MoreAdapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_record)
        // Must be supplied by start; it is also the cache key and is injected into each list row.
        identifier = intent.getStringExtra(Param.IDENTIFIER)
        expValue = intent.getDoubleExtra(Param.RULE_UPDATE_TIME, 0.0)
        // The unchecked cast holds because start always writes this extra as a Serializable List
        // of CommonItem1.
        levelList =
            intent.getSerializableExtra(Param.LEVEL_LIST) as MutableList<CommonItem1>
        // The screen is only set up when the coterie is cached
        coterieDetail = SingleCoterieCache.getCoterie(identifier) ?: return
        // A missing avatar URL only skips the image; the rest of the screen is still set up.
        coterieDetail?.me?.avatar?.url?.let { url ->
            GlideLoader.load(this).load(url).override(100, 100)
                .transform(
                    RoundTransformation(
                        8f
                    )
                ).into(avatar_bg)
        }
        midTitle.setText(R.string.class_rules)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        // A missing space or a null custom_title hides the level title.
        levelTitle.setVisible(coterieDetail?.space?.custom_title ?: false)
        // Zero or negative values leave the layout's default text in place.
        if (expValue > 0) {
            gradeRuleUpdateTime.text = String.format(
                this.string(
                    R.string.rule_update_time
                ),
                TimeFormatUtils.formatTimeAgoFromDouble(expValue)
            )
        }
        this.gradeRuleRl.setVisible(true)
        this.gradeRl.setVisible(true)
        adapter = MoreAdapter()
        adapter.userSoleRegister()
        // Every CommonItemViewHolder gets the identifier through injectValue, so registration must
        // come before loadData.
        adapter.register(
            CommonItemViewHolder::class.java,
            injectValue = mapOf("identifier" to identifier)
        )
        recyclerView.adapter = adapter
        // The layout's current needExp text is used as the input string.
        needExp.text = needExp.text.toString().formatNeedExp(identifier)
        adapter.loadData(levelList)
    }

    override fun onRetryClick() {
    }

    /**
     * Overriding finish applies the exit animation to every close, including the toolbar back
     * button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        fun start(activity: Activity, identifier: String, expValue: Double?, list: List<CommonItem1>) {
            val intent = Intent(activity, GradeRuleActivity::class.java)
            intent.putExtra(Param.IDENTIFIER, identifier)
            expValue?.let {
                intent.putExtra(Param.RULE_UPDATE_TIME, it)
            }
            // The list must really be Serializable, such as an ArrayList, or this cast throws
            // ClassCastException.
            intent.putExtra(Param.LEVEL_LIST, list as Serializable)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
