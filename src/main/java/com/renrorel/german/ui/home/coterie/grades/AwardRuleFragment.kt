/*
 * Shows award rules as one list grouped into sections, with a header naming the section in view.
 * The adapter is built once in onCreate and reattached to each new list, and the level view model
 * comes from the activity scope, so its levelData is shared with that activity. Each new value
 * rebuilds the list and records every section's position range in titleMap, which the scroll
 * listener searches to update the header.
 */
package com.renrorel.german.ui.home.coterie.grades

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.model.SettingItemTitle
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.widget.card.RuleCardHolder
import com.renrorel.german.widget.card.RuleSingleCard
import kotlinx.android.synthetic.main.layout_award_rule.*
import kotlinx.android.synthetic.main.layout_award_rule.view.*
import com.werb.library.MoreAdapter

class AwardRuleFragment : AppBaseFragment() {
    private lateinit var adapter: MoreAdapter
    private lateinit var myGradesViewModel: MyLevelViewModel
    /**
     * The key is (position of the section title, item count after the section), so consecutive
     * sections share a bound.
     */
    private val titleMap: HashMap<Pair<Int, Int>, String> = hashMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built once per fragment so it outlives view recreation; RuleCardHolder gets the
        // identifier in its extras.
        val adapter = MoreAdapter()
        val identifier = this.identifier

        adapter.register(
            RuleCardHolder::class.java,
            null,
            mapOf("identifier" to identifier)
        )
        adapter.register(RuleSingleCard::class.java, null, null)

        this.adapter = adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.layout_award_rule, container, false)
        rootView.gradeList.addOnScrollListener(scrollListener)
        adapter.attachTo(rootView.gradeList)

        myGradesViewModel = ViewModelProviders.of(requireActivity(), MyLevelViewModel.MyLevelViewModelFactory())
            .get(MyLevelViewModel::class.java)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
    }

    private fun observeViewModel() {
        myGradesViewModel.levelData.observe(viewLifecycleOwner, Observer {
            renderRules(it)
        })
    }

    private fun renderRules(model: MyLevelResponse) {
        // Clears old rows so each levelData value replaces the list.
        adapter.removeAllData()

        myGradesType.text = model.rules[0].name

        model.rules.forEach { ruleDetail ->
            val from = adapter.itemCount
            adapter.loadData(SettingItemTitle(ruleDetail.name))
            // Backgrounds alternate within a section and restart at white after each title, so
            // three rules get true, false, true.
            var bgWhite = true
            ruleDetail.ruleSingles().forEach {
                it.bgWhite = bgWhite
                adapter.loadData(it)
                bgWhite = !bgWhite
            }
            val to = adapter.itemCount

            // Example: a title at 0 and three rules give from 0 and to 4, so the key is (0, 4).
            titleMap[from to to] = ruleDetail.name
        }
    }

    /**
     * Read lazily on first use, which happens in onCreate; missing arguments give an empty string.
     */
    private val identifier: String by lazy {
        arguments?.getString(KeyConstants.ExtraKeys.identifierKey()) ?: ""
    }

    // Shows the title of the section that contains the first fully visible item.
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // NO_POSITION (-1) matches no range, leaving the header unchanged; a position on a
            // shared bound matches two sections, and the last one visited in hash order wins.
            val location = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            for (keys: Pair<Int, Int> in titleMap.keys) {
                if (keys.first <= location && keys.second >= location) {
                    myGradesType.text = titleMap[keys]
                }
            }
        }
    }

    companion object {
        fun newInstance(identifier: String): AwardRuleFragment {
            val fragment = AwardRuleFragment()
            val args = Bundle()
            args.putString("identifier", identifier)
            fragment.arguments = args
            return fragment
        }
    }

}
