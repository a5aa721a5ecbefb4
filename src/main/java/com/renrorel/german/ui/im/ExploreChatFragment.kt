/*
 * Shows group chats in a two-page pager: page 0 lists chats filtered with "can_use", and page 1
 * lists them with an empty filter. Two header texts act as tabs: clicking one switches the page,
 * and each page change restyles both headers. In preview mode, read from the arguments, only the
 * first page exists, the second header is hidden, and the toolbar gets a status-bar top margin. A
 * non-empty "identifier" argument is written into the activity-scoped view model, which the child
 * pages can share.
 */
package com.renrorel.german.ui.im

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.renrorel.german.R
import com.renrorel.german.extension.replaceStatusBarMarginTop as applyStatusBarMarginTop
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.im.setting.ChatSettingViewModel as IMSettingViewModel
import com.renrorel.german.ui.im.setting.ExploreChildFragment
import com.renrorel.german.utils.KeyConstants
import kotlinx.android.synthetic.main.fragment_explore_chat.*

class ExploreChatFragment : AppBaseFragment() {

    private val viewModel by lazy {
        ViewModelProvider(requireActivity(), IMSettingViewModel.ViewModelFactory())
            .get(IMSettingViewModel::class.java)
    }

    // Missing arguments or key give an empty string, which the check below treats as "keep the
    // view model's current id".
    private val identifier by lazy { arguments?.getString("identifier") ?: "" }

    // Defaults to false, so a normal two-page explorer is shown unless the caller passes the
    // preview flag.
    private val preView: Boolean by lazy { arguments?.getBoolean(KeyConstants.previewKey) ?: false }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_explore_chat, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleBar()

        // Runs before the pager adapter is set, so the id is in the shared view model before any
        // child page is created.
        if (identifier.isNotEmpty()) {
            viewModel.currentId = identifier
        }

        canJoin.setOnClickListener {
            viewPager.setCurrentItem(0, true)
        }

        // Kept in step with getCount: in preview there is no page 1 for this header to switch to.
        myGroup.visibility = if(preView) View.GONE else View.VISIBLE
        myGroup.setOnClickListener {
            viewPager.setCurrentItem(1, true)
        }

        // Uses childFragmentManager so the page fragments are nested under this fragment and are
        // removed along with its view.
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return if (position == 0) {
                    ExploreChildFragment.newInstance("can_use")
                } else ExploreChildFragment.newInstance("")
            }

            override fun getCount(): Int {
                return if (preView) 1 else 2
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                super.destroyItem(container, position, `object`)
            }
        }
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The selected tab's header is enlarged to 20 and given the title color, while the
            // other drops to 18 with the assist color, e.g. selecting page 1 makes myGroup 20 and
            // canJoin 18.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    canJoin.textSize = 20f
                    canJoin.setTextColor(color(R.color.colorTitleTextLevel1))
                    myGroup.textSize = 18f
                    myGroup.setTextColor(color(R.color.colorAssistText))
                } else {
                    canJoin.textSize = 18f
                    canJoin.setTextColor(color(R.color.colorAssistText))
                    myGroup.textSize = 20f
                    myGroup.setTextColor(color(R.color.colorTitleTextLevel1))
                }

            }
        })
    }

    private fun initTitleBar() {
        if (preView) {
            // Only preview mode pushes the toolbar below the status bar.
            requireActivity().applyStatusBarMarginTop(toolbar)
        }

        midTitle.setTextColor(color(R.color.colorTitleTextLevel1))
        midTitle.text = string(R.string.space_message)
        toolbar.navigationIcon = getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
        // Back finishes the activity rather than returning through a navigation stack.
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
