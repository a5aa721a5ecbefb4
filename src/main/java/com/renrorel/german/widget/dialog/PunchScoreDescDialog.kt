/*
 * Shows a rule's entries as a list in a full-width dialog anchored to the bottom of the screen.
 * The caller sets rule, identifier and visible before the view is created, because only
 * createContentView reads them. createContentView registers the card types and attaches the
 * adapter. It then loads a title item followed by one row per rule entry, with the row backgrounds
 * alternating. If nothing was loaded, it fixes the list height to about half the screen and shows
 * a spacer and an empty-state item instead.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R.id as ViewIds
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.RuleDetail
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.model.Division
import com.renrorel.german.model.Empty
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.MaxHeightRecyclerViewInDialog
import com.renrorel.german.widget.card.RuleCardHolder
import com.renrorel.german.widget.card.RuleSingleCard
import com.werb.library.MoreAdapter

/**
 * PunchScoreDescDialog：积分规则说明
 */
class PunchScoreDescDialog : BaseFragmentDialog() {
    /**
     * Read only when the view is created; if it is null, no rows are loaded and the empty-state
     * branch runs.
     */
    var rule: RuleDetail? = null
    private lateinit var recyclerView: MaxHeightRecyclerViewInDialog
    /**
     * Handed to RuleCardHolder at registration under the key "identifier", so a value assigned
     * after the view exists does not reach that holder.
     */
    var identifier: String = ""
    private lateinit var gradesTypeView: AppCompatTextView
    private val adapter = MoreAdapter()
    /**
     * Resolved from the application instance when the dialog is constructed, not when it is shown.
     */
    private val screenWidth = MyApp.instance.getScreenWidth()
    /**
     * Copied onto every rule row as it is loaded.
     */
    var visible = true

    init {
        gravity = Gravity.BOTTOM
        width = screenWidth
        windowAnimations = R.style.DialogAnimation
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // 所有的UI视图全部放在这个方法中
        val view =
            inflater.inflate(R.layout.layout_score_rule, container, false)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        gradesTypeView = view.findViewById(R.id.myGradesType)

        adapter.userSoleRegister()
        adapter.register(RuleCardHolder::class.java, null, mapOf(Pair("identifier", identifier)))
        adapter.register(RuleSingleCard::class.java)
        adapter.attachTo(recyclerView)
        // The adapter belongs to the dialog object and outlives each created view, so clearing it
        // keeps rows from an earlier createContentView from piling up.
        adapter.removeAllData()

        // The title item is loaded before any row, and the empty check below looks at whatever was
        // loaded here.
        rule?.let {
            val gradesType: AppCompatTextView = view.findViewById(ViewIds.myGradesType)
            gradesType.text = it.name
            adapter.loadData(SettingItemTitle(it.name))

            // 规则行交替使用白色背景
            var bg = true
            // Backgrounds alternate starting with white: rows 1 and 3 get bgWhite true, and row 2
            // gets false.
            it.ruleSingles().forEach { single ->
                single.bgWhite = bg
                single.visible = visible
                adapter.loadData(single)
                bg = !bg
            }
        }

        if (adapter.list.isEmpty()) {
            val viewLayoutParams = recyclerView.layoutParams
            val screenHeight = MyApp.instance.getScreenHeight()
            val offset = MyApp.instance.dp2px(42f)
            // Integer arithmetic: a 1920 px screen with a 126 px offset gives 960 + 63 = 1023 px.
            viewLayoutParams.height = screenHeight / 2 + offset / 2
            viewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            recyclerView.layoutParams = viewLayoutParams
            // The spacer is loaded first so that it sits above the empty-state item built from the
            // icon, the not-set message and 180dp.
            adapter.loadData(Division(0, MyApp.instance.dp2px(77f)))
            adapter.loadData(
                Empty(
                    R.drawable.icon_empty_right,
                    MyApp.instance.string(R.string.activity_not_set_score),
                    MyApp.instance.dp2px(180f)
                )
            )
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
