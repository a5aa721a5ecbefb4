/*
 * Reacts to app bar scrolling by driving the feed header's look from one collapse ratio: the
 * scroll distance divided by the header's collapsible height. That ratio fades the toolbar
 * background and header colour in, fades the mask out, shows or hides the toolbar avatar, and
 * enables pull-to-refresh only when the bar is fully expanded. It also swaps between the inline
 * sort bar and a floating copy, passing tab and sort selection each way. State that must survive
 * between calls is kept on the fragment: avatar offset, theme-applied and avatar-shown flags, and
 * visited pages.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.home.coterie.feed.adapter.FeedPagerAdapter
import com.renrorel.german.ui.home.coterie.feed.topic.TopicsFragment
import com.renrorel.german.utils.AppBarStateChangeListener
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.DESView
import com.renrorel.german.widget.FloatDESView
import com.renrorel.german.widget.loading.AnnoyingBackground
import com.renrorel.german.widget.loading.AnnoyingRefresh
import com.renrorel.german.widget.loading.mockDownMove
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * @desc AppBarLayout监听类
 */
class AppBarListener internal constructor(private val fragment: CoterieFragment) : AppBarStateChangeListener() {
    
    /**
     * Worked example: header 600px, toolbar 150px gives totalH 450; an offset of -225 gives ratio
     * 0.5, so the toolbar background is half opaque and the mask half faded.
     */
    override fun onVerticalOffset(offset: Int) {
        fragment.launch {
            val rootView = fragment.requireView()
            val refresh = rootView.findViewById<AnnoyingRefresh>(R.id.refresh)
            
            // No view is changed while a refresh is running; the whole update is skipped.
            if (refresh.isRefreshing()) return@launch
            
            val annoyingbg = rootView.findViewById<AnnoyingBackground>(R.id.annoyingBg)
            val headerHeight = annoyingbg.height
            val toolbarHeight = rootView.findViewById<Toolbar>(R.id.toolbar).height
            val totalH = headerHeight - toolbarHeight
            val actionFloat = abs(offset).toFloat()
            var ratio = actionFloat / totalH
            
            // 计算并保存头像偏移量（只计算一次）
            if (fragment.getAvatarOffset() == 0) {
                val p = rootView.findViewById<RelativeLayout>(R.id.toolbarMain)
                val action = rootView.findViewById<RelativeLayout>(R.id.action_avatar_rl)
                fragment.setAvatarOffset((p.height - action.height) / 2)
            }
            
            // 应用圈地主题色（只应用一次）
            fragment.getCoterie().theme_color?.let { color ->
                if (!fragment.isThemeApplied()) {
                    // The flag is set first so the themed background is built once; the toolbar
                    // background starts transparent and its alpha is then driven by ratio.
                    fragment.setThemeApplied(true)
                    rootView.findViewById<View>(R.id.toolbarBg).apply {
                        alpha = 0f
                        background = fragment.createThemeDrawable(color.covert())
                    }
                }
            }

            // 头像显示动画
            // 滚动距离超过头部可折叠高度时显示头像
            when {
                // Ratio exceeds 1 only once the scroll passes the collapsible height; on the call
                // that shows the avatar, ratio is clamped to 1 before it drives the alphas.
                !fragment.isAvatarShown() && ratio > 1f -> {
                    fragment.setAvatarShown(true)
                    rootView.findViewById<RelativeLayout>(R.id.action_avatar_rl).apply {
                        // The animation sets an absolute translation: shown means -offset
                        // (raised), hidden means +offset, each with a 120 ms fade.
                        animate().translationY(-(fragment.getAvatarOffset()).toFloat()).alpha(1f).duration = 120
                    }
                    ratio = 1f
                }
                fragment.isAvatarShown() && ratio < 1f -> {
                    fragment.setAvatarShown(false)
                    rootView.findViewById<RelativeLayout>(R.id.action_avatar_rl).apply {
                        animate().translationY(fragment.getAvatarOffset().toFloat()).alpha(0f).duration = 120
                    }
                }
            }

            rootView.findViewById<View>(R.id.toolbarBg).alpha = ratio
            
            // Pull-to-refresh works only at ratio 0, i.e. with the app bar fully expanded.
            refresh.isEnabled = ratio <= 0f

            annoyingbg.bgColor.setAlpha(ratio)

            rootView.findViewById<AppCompatImageView>(R.id.maskbg).apply {
                alpha = 1f - ratio
            }

            val layoutParams = annoyingbg.layoutParams as ViewGroup.MarginLayoutParams
            val minAnnoyingHeight = toolbarHeight - headerHeight
            // The header background follows the offset but stops at toolbarHeight - headerHeight,
            // e.g. 150 - 600 = -450, so an offset of -500 still gives -450 and a toolbar-high
            // strip stays visible.
            layoutParams.topMargin = if (offset < minAnnoyingHeight) minAnnoyingHeight else offset
            annoyingbg.layoutParams = layoutParams

            val float = rootView.findViewById<FloatDESView>(R.id.floatDesView)

            // 悬浮排序栏的显示与隐藏
            if(float.visibility != View.VISIBLE) {
                val label = rootView.findViewById<RelativeLayout>(R.id.labelLayout)
                // The floating bar appears once the scroll distance reaches the label's top plus
                // 8dp, e.g. top 300px plus 24px at density 3 gives 324px. It appears only when the
                // coterie has a theme colour.
                val sty = label.top + dp2px(8f) <= actionFloat
                if(sty) {
                    fragment.getCoterie().theme_color?.let { color ->
                        // Record current page visited
                        fragment.getVisitedPages().add(rootView.findViewById<TopicViewPager>(R.id.feedsViewPager).currentItem)

                        rootView.findViewById<FloatDESView>(R.id.floatDesView).apply {
                            visibility = View.VISIBLE
                            background = fragment.createThemeDrawable(color.covert())
                            bindPager(rootView.findViewById<TopicViewPager>(R.id.feedsViewPager), fragment)
                            // The floating bar takes the inline bar's tab and sort selection so
                            // both show the same state.
                            selectSort(rootView.findViewById<DESView>(R.id.desView).tabPos, rootView.findViewById<DESView>(R.id.desView).selectedPos)
                        }
                    }
                }
            } else {
                val float = rootView.findViewById<FloatDESView>(R.id.floatDesView)
                if(float.visibility == View.VISIBLE) {
                    val label = rootView.findViewById<RelativeLayout>(R.id.labelLayout)
                    // When the scroll distance falls back below the same threshold, the floating
                    // bar is hidden. The inline bar is then rebound to the pager and gets the
                    // floating bar's selection back.
                    val sty = label.top + dp2px(8f) > actionFloat
                    if(sty) {
                        float.visibility = View.GONE
                        rootView.findViewById<DESView>(R.id.desView).setupWithListener(rootView.findViewById<TopicViewPager>(R.id.feedsViewPager), fragment)
                        rootView.findViewById<DESView>(R.id.desView).selectTab(float.tabPos,float.selectedPos)
                        
                        // 清除已记录的页面
                        fragment.getVisitedPages().clear()
                        
                        // 重置其他子Fragment的滚动状态
                        val adapter = rootView.findViewById<TopicViewPager>(R.id.feedsViewPager).adapter
                        if (adapter is FeedPagerAdapter) {
                            // 获取当前显示的Fragment
                            val currentFragment = adapter.getCurrentFragment()
                            
                            // 当前Fragment是TopicsFragment时，让其他TopicsFragment回到顶部
                            if (currentFragment is TopicsFragment) {
                                // Every other TopicsFragment among the child fragments is scrolled
                                // to top, but only when the current page is a TopicsFragment.
                                val fragments = fragment.childFragmentManager.fragments
                                fragments.forEach { childFragment ->
                                    if (childFragment is TopicsFragment && childFragment != currentFragment) {
                                        childFragment.scrollToTop()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    override fun onStateChanged(appBarLayout: AppBarLayout?, state: AppBarStateChangeListener.State?) {
        // The state is passed to the fragment before the home-tab check below.
        fragment.onAppBarStateChanged(state)
        "appbarState = ${state?.name} hasClickHomeTab = ${fragment.hasClickHomeTab()}".logErrorDefaultTag()

        // After the home tab was clicked and the app bar is expanded, simulate a pull-to-refresh drag
        if (fragment.hasClickHomeTab() && state == AppBarStateChangeListener.State.EXPANDED) {
            fragment.lifecycleScope.launch {
                // After 50 ms the refresh view gets a simulated downward drag, and refreshing is
                // disabled through the fragment.
                delay(50)
                val refresh = fragment.requireView().findViewById<AnnoyingRefresh>(R.id.refresh)
                fragment.apply {
                    refresh.mockDownMove(lifecycleScope)
                    setRefreshEnabled(false)
                }
            }
        }
    }
}
