/*
 * Shows the user's own courses for the coterie identifier taken from navigation arguments. Unlike
 * the coterie-driven course list, it has no enabled check and starts loading as soon as the view
 * is created. loadCourse resets page to 1 and asks MyCourseViewModel for data. Its list observer
 * rebuilds the rows with the same placeholder handling, advances the page and sets pull-to-load
 * from meta. onRefresh2 requests that next page, and loadingLiveData ends the spinner and loading
 * flag.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.removeDatas as removeItems
import com.renrorel.german.model.Empty
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.viewModel.MyCourseViewModel
import com.renrorel.german.widget.LineItemDecoration
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.diff.CourseDetailDiffCallback
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import kotlinx.android.synthetic.main.fragment_my_course.*

class MyCourseFragment : AppBaseFragment() {

    // Obtained from the activity, so it is shared with other fragments of that activity; lazy so
    // requireActivity runs only once attached.
    private val myCourseViewModel: MyCourseViewModel by lazy {
        ViewModelProvider(requireActivity()).get(MyCourseViewModel::class.java)
    }

    private val listAdapter = MoreAdapter()

    // Read from the fragment arguments; its identifier is used for every request and every detail
    // click.
    private val args by navArgs<CourseFragmentArgs>()

    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // A null view tag makes the click a no-op; otherwise the detail opens for the
            // argument's identifier.
            val course = view.tag as CourseDetailResponse?
            if (course != null) {
                AppNavigator.openCourseDetail(
                    requireActivity() as AppBaseActivity,
                    args.identifier,
                    course.id
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        midTitle.text = string(R.string.course_my_course)
        toolbar.navigationIcon = getSvgDrawable(requireActivity(), R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener {
            requireActivity().onBackPressed()
        }

        recyclerView.addItemDecoration(
            LineItemDecoration(
                requireActivity(),
                R.drawable.line_home_goods_split
            )
        )

        recyclerView.addOnScrollListener(loadMoreListener)

        listAdapter.userSoleRegister()

        // Uses the same row holder as the course list, passing a myCourse entry set to true in its
        // data map.
        listAdapter.register(CourseListViewHolder::class.java, itemClickListener, mapOf("myCourse" to true))
        listAdapter.register(EmptyViewHolder::class.java)

        listAdapter.attachTo(recyclerView)

        refresh.setOnRefreshListener {
            loadCourse()
        }

        observeViewModels()

        // Observers are attached first, then page 1 is requested immediately.
        loadCourse()
    }

    private fun observeViewModels() {
        myCourseViewModel.courseListLiveData.observe(viewLifecycleOwner, Observer {

            refresh.isRefreshing = false

            // Existing Empty placeholders are removed before the diff, so a stale "no courses" row
            // never stays next to real rows.
            listAdapter.list.filterIsInstance<Empty>().toMutableList().let { del ->
                listAdapter.removeItems(del)
            }

            listAdapter.refresh(0, it.data, CourseDetailDiffCallback::class.java)

            if (it.data.isEmpty()) {
                val empty = Empty(R.drawable.icon_empty_course, context?.string(R.string.empty_course))
                listAdapter.loadData(empty)
            }

            // After loading page 1 the counter becomes 2, which onRefresh2 then requests.
            page++
            it.meta?.run {
                isPullEnabled = it.meta.more
            } ?: apply {
                isPullEnabled = false
            }

        })

        myCourseViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            refresh.isRefreshing = false
            isLoadingPage = false
            // Reset to null so LiveData does not replay it to an observer attached later; the null
            // emission returns early.
            myCourseViewModel.loadingLiveData.value = null
        })
    }



    // A pull-to-refresh or first load always restarts at page 1 and shows the spinner.
    private fun loadCourse() {
        refresh.isRefreshing = true
        isLoadingPage = true
        page = 1
        myCourseViewModel.loadMyCourses(args.identifier, page)
    }

    // Load-more requests the current page without resetting it.
    override fun onRefresh2() {
        isLoadingPage = true
        myCourseViewModel.loadMyCourses(args.identifier, page)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
