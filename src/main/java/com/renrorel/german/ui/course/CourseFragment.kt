/*
 * Shows the course list of the coterie currently selected in the activity-scoped CoterieViewModel.
 * The coterie observer records the selection and clears the adapter when the identifier changes.
 * Pull-to-refresh or an OpenSelectState event with open set calls loadCourse, which resets page to
 * 1 and asks CourseListViewModel for data. Results come back through courseListLiveData, whose
 * observer rebuilds the rows and advances the page counter. onRefresh2 then asks for that next
 * page, and loadingLiveData ends the spinner and loading flag.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.AppNavigator
import com.renrorel.german.CoterieViewModel
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.string
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Empty
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.viewModel.CourseListViewModel
import com.renrorel.german.ui.home.OpenSelectState
import com.renrorel.german.widget.LineItemDecoration
import com.renrorel.german.widget.card.EmptyViewHolder
import com.renrorel.german.widget.diff.CourseDetailDiffCallback
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.renrorel.german.extension.removeDatas as removeItems
import kotlinx.android.synthetic.main.fragment_home_course.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseFragment : AppBaseFragment() {

    /**
     * Obtained from the activity, so the selected coterie is shared with any other fragment of
     * that activity; lazy so requireActivity runs only once the fragment is attached.
     */
    private val newHomeViewModel: CoterieViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CoterieViewModel::class.java)
    }

    private val courseListViewModel: CourseListViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CourseListViewModel::class.java)
    }

    override fun getRegisterType(): Register =
        Register.CD

    private val listAdapter = MoreAdapter()

    /**
     * Last coterie seen by the observer; null until the first emission, and every load and click
     * path does nothing while it is null.
     */
    private var coterie: Coterie? = null

    /**
     * Reads the row's CourseDetailResponse from its view tag; a null tag, coterie or identifier
     * makes the click a no-op.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            val course = view.tag as CourseDetailResponse?
            coterie?.let { coterie ->
                coterie.identifier?.let {
                    if (course != null) {
                        AppNavigator.openCourseDetail(
                            requireActivity() as AppBaseActivity,
                            it,
                            course.id
                        )
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView.addItemDecoration(
            LineItemDecoration(
                requireActivity(),
                R.drawable.line_home_goods_split
            )
        )

        recyclerView.addOnScrollListener(loadMoreListener)

        listAdapter.userSoleRegister()

        // Course rows get the click listener; EmptyViewHolder renders the placeholder row.
        listAdapter.register(CourseListViewHolder::class.java, itemClickListener)
        listAdapter.register(EmptyViewHolder::class.java)

        listAdapter.attachTo(recyclerView)

        // A pull always restarts from page 1 through loadCourse, including its course_enabled
        // check.
        refresh.setOnRefreshListener {
            loadCourse()
        }

        observeViewModels()
    }

    private fun observeViewModels() {
        newHomeViewModel.coteries.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            // Copied to a local so the null check and comparison use one stable value of the
            // mutable property.
            val currentCoterie = coterie
            if (currentCoterie != null) {
                // A different coterie was selected: drop the courses shown so far
                if (currentCoterie.identifier != it.identifier) {
                    coterie = it
                    listAdapter.removeAllData()
                }
            } else {
                // The first coterie is only recorded; no load is started here.
                coterie = it
            }

        })

        courseListViewModel.courseListLiveData.observe(viewLifecycleOwner, Observer {

            refresh.isRefreshing = false


            // Existing Empty placeholders are removed before the diff, so a previous "no courses"
            // row never stays next to real rows.
            listAdapter.list.filterIsInstance<Empty>().toMutableList().let { del ->
                listAdapter.removeItems(del)
            }

            listAdapter.refresh(0, it.data, CourseDetailDiffCallback::class.java)

            // For example, an empty first page leaves the list with the single Empty placeholder
            // row.
            if (it.data.isEmpty()) {
                val empty = Empty(R.drawable.icon_empty_course, context?.string(R.string.empty_course))
                listAdapter.loadData(empty)
            }

            // After a first load page goes from 1 to 2, so the next onRefresh2 requests page 2;
            // meta.more decides whether further loading is allowed.
            page++
            isPullEnabled = it.meta.more
        })

        courseListViewModel.loadingLiveData.observe(viewLifecycleOwner, Observer {
            it ?: return@Observer
            refresh.isRefreshing = false
            isLoadingPage = false
            // Reset to null so LiveData does not replay this value to an observer attached later;
            // the resulting null emission returns early.
            courseListViewModel.loadingLiveData.value = null
        })
    }



    private fun loadCourse() {
        coterie?.let { f ->
            if (SingleCoterieCache.instance.getCoterie(f.identifier)?.course_enabled != true) {
                return
            }

            refresh.isRefreshing = true
            isLoadingPage = true
            page = 1
            courseListViewModel.loadCourseList(f.identifier, page)
        }
    }

    /**
     * Load-more requests the current page without resetting it and without the course_enabled
     * check.
     */
    override fun onRefresh2() {
        coterie?.let {
            isLoadingPage = true
            courseListViewModel.loadCourseList(it.identifier, page)
        }
    }

    /**
     * Delivered on the main thread; the flag is written into the cached coterie first so
     * loadCourse's check sees the new value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addBottomTab(openSelectState: OpenSelectState) {
        coterie?.let { current ->
            SingleCoterieCache.instance.getCoterie(current.identifier)?.run {
                course_enabled = openSelectState.open
            }

            if (openSelectState.open) {
                loadCourse()
            } else {
                // Closing posts an empty ListResponse, which goes through the same list observer
                // as a real response, including its page increment.
                courseListViewModel.courseListLiveData.postValue(ListResponse())
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
