/*
 * Builds a member's grade page for one coterie, keyed by the identifier string that newInstance
 * puts into the arguments. onCreateView inflates the layout, wires the toolbar, app bar and VIP
 * clicks, loads avatars and the role badge from the coterie cached in SingleCoterieCache, sets up
 * the two-page tab pager and starts the level request on an activity-scoped MyLevelViewModel.
 * onViewCreated then binds VIP state now and on every cache change, and observes levelData. Each
 * emitted level fills the experience, grade and title views and rebuilds the rule list that the
 * app-bar click passes on. An offset listener tracks the app bar's collapse state in a private
 * flag.
 */
package com.renrorel.german.ui.home.coterie.grades

import com.renrorel.german.R.id as ViewIds
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.flyco.tablayout.SlidingTabLayout
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.response.CoterieDetailResponse
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.appendIdentifier as formatExpInfo
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.levelMatchColor as setLevelTextStyle
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.isVisibility as setVisibleOrHide
import com.renrorel.german.model.CommonItem1
import com.renrorel.german.model.UserRole
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.me.GradeRuleActivity
import com.renrorel.german.ui.me.RewardRecordActivity
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.formatIntegerShort
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.EndImageTextView
import com.renrorel.german.widget.GradeView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleBorderTransformation
import com.werb.glideman.RoundTransformation

class MyGradesFragment : AppBaseFragment() {

    /**
     * Set on each levelData emission. It stays null until the first one, and until then the
     * app-bar click does nothing.
     */
    private var myLevel: MyLevelResponse? = null
    /**
     * Rebuilt from scratch in bindLevel on every emission. It is null before the first level
     * arrives.
     */
    private var ruleItems: MutableList<CommonItem1>? = null
    /**
     * Read once from the fragment arguments, with an empty string when the key is absent. The
     * pager pages, the activities and every cache lookup reuse this value.
     */
    private val identifier: String by lazy {
        arguments?.getString(KeyConstants.identifierKey()) ?: ""
    }
    /**
     * Lazy, so the first read fixes the value for the fragment's life. Later cache updates do not
     * reach it, which is why the cache subscription in onViewCreated calls getCoterie again
     * instead.
     */
    private val coterieDetailResponse: CoterieDetailResponse? by lazy {
        SingleCoterieCache.getCoterie(identifier)
    }

    /**
     * Holds exactly two titles, matching GradesPagerAdapter.getCount. Index 0 is the award-rule
     * page and index 1 the ranking page.
     */
    private val titles by lazy {
        listOf(
            string(R.string.get_award_rule),
            formatExpInfo(string(R.string.exp_rank_z), identifier)
        )
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_my_grades, container, false).also {
            requireActivity().applyStatusBarPadding(it.findViewById<AppBarLayout>(ViewIds.appbar))
            it.findViewById<Toolbar>(ViewIds.toolbar).apply {
                setNavigationIcon(
                    requireContext().getSvgDrawable(
                        R.drawable.svg_back_light
                    )
                )
                setNavigationOnClickListener {
                    requireActivity().finish()
                }
                // Any item of the inflated menu opens RewardRecordActivity. The listener returns
                // true to mark the click as consumed.
                inflateMenu(R.menu.toolbar_aware)
                setOnMenuItemClickListener {
                    activity?.let {
                        RewardRecordActivity.start(it, identifier)
                    }
                    true
                }
            }
            // A tap opens GradeRuleActivity only after both myLevel and ruleItems are set, meaning
            // after bindLevel has run once. The null check above is what the !! reads rely on.
            it.findViewById<AppBarLayout>(ViewIds.appBarLayout).setOnClickListener {
                activity?.let { act ->
                    if (ruleItems == null || myLevel == null) return@let
                    GradeRuleActivity.start(
                        act,
                        identifier,
                        myLevel!!.update_level_time,
                        ruleItems!!
                    )
                }
            }
            it.findViewById<View>(ViewIds.vipBg).setOnClickListener {
                MemberDetailActivity.start(requireActivity(), identifier)
            }

            // Default button look is a left-to-right gradient with a 60dp corner radius. In the
            // stop-renew case bindVip replaces it with a flat colour.
            val gradientColors = intArrayOf(
                color(R.color.color_FCECD6),
                color(R.color.color_D8A486)
            )
            it.findViewById<AppCompatTextView>(ViewIds.openNow).background =
                requireActivity().createGradientDrawable(
                    60f.dp2pxFloat(),
                    gradientColors,
                    GradientDrawable.Orientation.LEFT_RIGHT
                )
            // Scoped to the activity, so other fragments in the same activity share this instance
            // and its levelData. It must be assigned here, before observeMyLevel in onViewCreated
            // reads the lateinit field.
            myGradesViewModel = ViewModelProviders.of(
                requireActivity(),
                MyLevelViewModel.MyLevelViewModelFactory()
            ).get(MyLevelViewModel::class.java)

            // Falls back to an empty URL when the coterie or its member avatar is not cached. Both
            // loads below use this same URL.
            val picUrl = coterieDetailResponse?.me?.avatar?.url ?: ""
            // The background copy is decoded at 100x100 with 8-pixel rounded corners. The
            // foreground copy is cropped to a circle with a 2.5 white border and has a
            // placeholder.
            GlideLoader.with(it.findViewById<AppCompatImageView>(ViewIds.avatar_bg))
                .load(picUrl)
                .override(100, 100)
                .transform(RoundTransformation(8f))
                .into(it.findViewById<AppCompatImageView>(ViewIds.avatar_bg))

            GlideLoader.with(it.findViewById<AppCompatImageView>(ViewIds.avatar))
                .load(picUrl)
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .transform(
                    CircleBorderTransformation(
                        2.5f,
                        color(R.color.color_FFFFFF)
                    )
                )
                .into(it.findViewById<AppCompatImageView>(ViewIds.avatar))

            // Admin and co_admin show the badge with their own drawable. A null role leaves the
            // badge as the layout declares it, and any other role hides it.
            when (coterieDetailResponse?.me?.role) {
                    UserRole.admin -> {
                        it.findViewById<AppCompatTextView>(ViewIds.adminIcon).setVisible(true)
                        val drawable = context?.let { ctx ->
                            ctx.getSvgDrawable(
                                R.drawable.svg_admin
                            )
                        }
                        it.findViewById<AppCompatTextView>(ViewIds.adminIcon).background = drawable
                    }
                    UserRole.co_admin -> {
                        it.findViewById<AppCompatTextView>(ViewIds.adminIcon).setVisible(true)
                        val drawable = context?.let { ctx ->
                            ctx.getSvgDrawable(
                                R.drawable.svg_co_admin

                            )
                        }
                        it.findViewById<AppCompatTextView>(ViewIds.adminIcon).background = drawable
                    }
                    null -> {}
                    else -> {
                        it.findViewById<AppCompatTextView>(ViewIds.adminIcon).setVisible(false)
                    }
                }

            // After the tabs are set up, the level request is started with the member id from the
            // cache, or an empty string if there is none. It is disposed with the fragment's
            // lifecycle, and its result reaches the UI through levelData.
            setupTabs(it)

            (myGradesViewModel.loadMyLevel(
                    identifier,
                    SingleCoterieCache.getCoterie(identifier)?.me?.id
                ?: ""
                )).bindToFragmentLifecycle(
                this
            )
            // Replaces each label's layout text with formatExpInfo applied to that text and the
            // identifier. This runs once per freshly inflated view.
            it.findViewById<AppCompatTextView>(ViewIds.expInfo).text =
                formatExpInfo(it.findViewById<AppCompatTextView>(ViewIds.expInfo).text.toString(), identifier)
            it.findViewById<AppCompatTextView>(ViewIds.expInfo2).text =
                formatExpInfo(it.findViewById<AppCompatTextView>(ViewIds.expInfo2).text.toString(),identifier)
        }
    }

    /**
     * Chooses the button text from the four vipStatus/isVip pairs. For example, status 1 with
     * isVip true gives the renew text plus an expiry subtitle, and status 0 with isVip true gives
     * the stop-renew text, muted colours and the expiry. Any other status changes no text. Runs on
     * every cache emission.
     */
    private fun bindVip(space: CoterieDetailResponse?) {
        space?.vip?.let { vip ->
            requireView().findViewById<EndImageTextView>(ViewIds.title).setContent(
                true, SpannableStringBuilder(vip.vipName),
                14f.dp2px(), identifier, 0, color(R.color.color_714429), true
            )
            // Only the stop-renew branch sets the text colour and background. No branch restores
            // them, so they stay until the view is inflated again.
            if (vip.vipStatus == 1 && vip.isVip) {
                requireView().findViewById<TextView>(ViewIds.openNow).text =
                    string(R.string.renew)
                requireView().findViewById<TextView>(ViewIds.subTitle).text =
                    String.format(
                        string(R.string.time_deadline),
                        TimeFormatUtils.formatDotDate(vip.vipExpired)
                    )
            } else if (vip.vipStatus == 1 && !vip.isVip) {
                requireView().findViewById<TextView>(ViewIds.openNow).text =
                    string(R.string.open_now)
            } else if (vip.vipStatus == 0 && vip.isVip) {
                requireView().findViewById<TextView>(ViewIds.openNow).text =
                    string(R.string.vip_stop_renew)
                requireView().findViewById<TextView>(ViewIds.openNow)
                    .setTextColor(color(R.color.colorAssistText))
                requireView().findViewById<TextView>(ViewIds.openNow).background =
                    requireActivity().createGradientDrawable(
                        60f.dp2pxFloat(), color(
                            R.color.colorCardBgLevelButton

                        )
                    )
                requireView().findViewById<TextView>(ViewIds.subTitle).text =
                    String.format(
                        string(R.string.time_deadline),
                        TimeFormatUtils.formatDotDate(vip.vipExpired)
                    )
            } else if (vip.vipStatus == 0 && !vip.isVip) {
                requireView().findViewById<TextView>(ViewIds.openNow).text =
                    string(R.string.vip_stop_dredge)
            }
        }
        // The VIP group shows when the status is 1 or isVip is true, and the body margin takes the
        // opposite state. For example, status 0 with isVip false hides the group and shows the
        // margin. A missing vip also counts as not shown.
        val showVip = (space?.vip?.vipStatus == 1 || space?.vip?.isVip == true)
        requireView().findViewById<Group>(ViewIds.vipGroup).setVisibleOrHide(showVip)
        requireView().findViewById<View>(ViewIds.bodyMargin).setVisibleOrHide(
            !showVip
        )
    }

    /**
     * Tab colours and the slide background are applied only when the coterie is cached. The
     * indicator uses the space's theme colour, or colorAccent when there is none. The tab layout
     * is attached only after the adapter is set, since it reads the page titles from that adapter.
     */
    private fun setupTabs(view: View) {
        SingleCoterieCache.getCoterie(identifier)?.let { space ->
            view.findViewById<SlidingTabLayout>(ViewIds.tabLayout).apply {
                setTextSelectColor(color(R.color.colorTitleTextLevel2))
                setIndicatorColor(
                    space.space?.theme_color?.color()
                        ?: color(R.color.colorAccent)
                )
                setTextUnselectColor(color(R.color.colorTitleTextLevel2))
            }
            view.findViewById<View>(ViewIds.slide)
                .setBackgroundColor(color(R.color.colorWindowBg))
        }
        view.findViewById<LinearLayout>(ViewIds.tab_background)
            .setBackgroundColor(color(R.color.colorWindowBg))
        view.findViewById<ViewPager>(ViewIds.viewPager).apply {
            // childFragmentManager nests the two pages under this fragment, so they are destroyed
            // with it.
            adapter = GradesPagerAdapter(childFragmentManager, this@MyGradesFragment)
        }
        view.findViewById<SlidingTabLayout>(ViewIds.tabLayout).setViewPager(view.findViewById<ViewPager>(ViewIds.viewPager))
    }

    /**
     * The offset listener is added once per created view. VIP state is bound right away from the
     * lazy snapshot, then again on each cache emission for this identifier from a fresh getCoterie
     * read.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppBarLayout>(ViewIds.appBarLayout).addOnOffsetChangedListener(
            offsetListener
        )
        bindVip(coterieDetailResponse)
        (SingleCoterieCache.observeCoterie(identifier).applyNetSchedulers()
                .subscribe {
                    bindVip(SingleCoterieCache.getCoterie(identifier))
                }).bindToFragmentLifecycle(
            this
        )
        observeMyLevel()
    }

    private fun observeMyLevel() {
        // Uses viewLifecycleOwner so the observer is removed with the view. When a view is
        // recreated, LiveData hands the new observer the latest level again.
        myGradesViewModel.levelData.observe(viewLifecycleOwner, Observer<MyLevelResponse> {
            myLevel = it
            bindLevel(it)
        })
    }

    /**
     * A null or 0.0 update_time leaves the rule-update text as it is in the layout. Experience is
     * written to both labels because only one of the two groups is visible at a time.
     */
    private fun bindLevel(rsp: MyLevelResponse) {
        rsp.update_time?.let {
            if (it != 0.0) {
                requireView().findViewById<TextView>(ViewIds.ruleUpdateTime).text =
                    String.format(
                        string(R.string.rule_update_time),
                        TimeFormatUtils.formatTimeAgoFromDouble(it)
                    )
            }
        }
        requireView().findViewById<TextView>(ViewIds.exp).text = rsp.experiences.toString()
        requireView().findViewById<TextView>(ViewIds.exp2).text = rsp.experiences.toString()

        requireView().findViewById<GradeView>(ViewIds.gradeView).updateLevel(rsp)
        val isAdmin = coterieDetailResponse?.me?.role == UserRole.admin
                || coterieDetailResponse?.me?.role == UserRole.co_admin
        // The custom-title layout is used only when the space enables custom titles, the level has
        // a title and the member is neither admin nor co_admin. Otherwise groupExp2 shows and the
        // title views are GONE. INVISIBLE keeps the hidden group's space in the layout.
        if (coterieDetailResponse?.space?.custom_title == true && rsp.title != null && !isAdmin) {
            requireView().findViewById<TextView>(ViewIds.levelTitle).setLevelTextStyle(rsp.level)
            requireView().findViewById<TextView>(ViewIds.levelTitle).text = rsp.title
            requireView().findViewById<TextView>(ViewIds.levelTitle).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.levelTitleIcon).visibility = View.VISIBLE
            // The icon's load model is the level run through formatIntegerShort.
            GlideLoader.with(requireView().findViewById<ImageView>(ViewIds.levelTitleIcon))
                .load(rsp.level.formatIntegerShort())
                .into(requireView().findViewById<ImageView>(ViewIds.levelTitleIcon))
            requireView().findViewById<Group>(ViewIds.groupExp2).visibility = View.INVISIBLE
            requireView().findViewById<Group>(ViewIds.groupExp1).visibility = View.VISIBLE
        } else {
            requireView().findViewById<Group>(ViewIds.groupExp2).visibility = View.VISIBLE
            requireView().findViewById<Group>(ViewIds.groupExp1).visibility = View.INVISIBLE
            requireView().findViewById<ImageView>(ViewIds.levelTitleIcon).visibility = View.GONE
            requireView().findViewById<TextView>(ViewIds.levelTitle).visibility = View.GONE
        }

        // One CommonItem1 is built per level rule, with a constant 2, an empty string, the rule's
        // suffer and level as strings, and its title. Three rules give three items, and the
        // previous list is discarded.
        ruleItems = mutableListOf()
        for (item in rsp.level_rules) {
            ruleItems!!.add(
                CommonItem1(
                    2, "",
                    item.suffer.toString(), item.level.toString(),
                    item.title
                )
            )
        }
    }

    /**
     * Assigned in onCreateView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var myGradesViewModel: MyLevelViewModel

    companion object {
        /**
         * The identifier is passed through the arguments bundle so it is still there when the
         * fragment is recreated.
         */
        fun newInstance(identifier: String): MyGradesFragment {
            return MyGradesFragment().also {
                val bundle = Bundle()
                bundle.putString(KeyConstants.identifierKey(), identifier)
                it.arguments = bundle
            }
        }
    }

    /**
     * Holds the last collapse state the offset listener reported. isEnabled exposes it and
     * setCollapsed writes it.
     */
    private var collapsed = false
    val isEnabled: Boolean
        get() = collapsed
    fun setCollapsed(value: Boolean) {
        collapsed = value
    }

    // Switches the tab strip background between rounded and flat when the app bar becomes fully collapsed or leaves that state.
    private val offsetListener: AppBarLayout.OnOffsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
        // The app bar counts as fully collapsed when the absolute offset equals totalScrollRange.
        // Calls that report an unchanged state return early, so the background and log change only
        // on transitions. With a range of 300, an offset of -120 does nothing, -300 switches to
        // the drawable, and a repeated -300 returns at once.
        override fun onOffsetChanged(applayout: AppBarLayout, i: Int) {
            if (isEnabled == (Math.abs(i) == applayout.totalScrollRange)) {
                return
            }
            setCollapsed(Math.abs(i) == applayout.totalScrollRange)
            if (Math.abs(i) == applayout.totalScrollRange) {
                requireView().findViewById<LinearLayout>(ViewIds.tab_background)
                    .setBackgroundResource(R.drawable.my_grades_list_bg)
                "corner".logErrorDefaultTag()
            } else {
                requireView().findViewById<LinearLayout>(ViewIds.tab_background)
                    .setBackgroundColor(color(R.color.colorWindowBg))
                "rect".logErrorDefaultTag()
            }
        }
    }

    /**
     * Only delegates. Rx subscriptions end through bindToFragmentLifecycle and the LiveData
     * observer through viewLifecycleOwner.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reads titles and identifier from the enclosing fragment. FragmentPagerAdapter keeps the
     * pages it creates, so getItem normally runs once per position.
     */
    class GradesPagerAdapter(fm: FragmentManager, private val fragment: MyGradesFragment) :
        FragmentPagerAdapter(fm) {

        /**
         * Must match the size of titles. A larger count would make getPageTitle index past the
         * two-entry list.
         */
        override fun getCount(): Int {
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            return fragment.titles[position]
        }

        override fun getItem(position: Int): Fragment {
            return when (position) {
                // Position 0 is the award-rule page, and every other position builds the ranking
                // wrapper.
                0 -> AwardRuleFragment.newInstance(fragment.identifier)
                else -> ExpRankWrapFragment.newInstance(fragment.identifier)
            }
        }
    }
}
