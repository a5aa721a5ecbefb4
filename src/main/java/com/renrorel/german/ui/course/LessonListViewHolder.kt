/*
 * Shows a LessonList as a horizontal strip of LessonItemViewHolder rows inside one outer row. Each
 * bind marks which lesson is selected, replaces the inner adapter's contents and scrolls to the
 * selection. A tap on an inner row posts that lesson on EventBus.
 */
package com.renrorel.german.ui.course

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.ui.course.model.Lesson
import com.renrorel.german.ui.course.model.LessonHolder
import com.renrorel.german.ui.home.coterie.feed.LinearLayoutManagerAccurateOffset
import kotlinx.android.synthetic.main.layout_lesson_list.*
import org.greenrobot.eventbus.EventBus
import com.werb.library.link.LayoutID
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

@LayoutID(R.layout.layout_lesson_list)
class LessonListViewHolder(override val containerView: View) :
    MoreViewHolder<LessonList>(containerView) {

    private val adapter = MoreAdapter()

    @MoreInject("identifier")
    private var identifier: String = ""

    override fun bindData(data: LessonList, payloads: List<Any>) {

        // Runs on every bind so that the click listener holds the current LessonList and the inner
        // rows get this holder's identifier.
        adapter.register(LessonItemViewHolder::class.java,
            LessonClickListener(data),
            mapOf("identifier" to identifier)
        )
        // Mutates the shared Lesson objects in place. If several lessons match selectId, all are
        // styled as selected, and the scroll below goes to the first of them.
        data.lessons.forEachIndexed { index, lesson ->
            lesson.isSelected = lesson.lessonId == data.selectId
        }
        adapter.list.clear()
        adapter.list.addAll(data.lessons)
        // Sets the layout manager and attaches the adapter once. Later binds only swap the list
        // and refresh it.
        if (lessonRecyclerView.adapter == null) {
            lessonRecyclerView.layoutManager =
                LinearLayoutManagerAccurateOffset(containerView.context, RecyclerView.HORIZONTAL, false)
            adapter.attachTo(lessonRecyclerView)
        }
        adapter.notifyDataSetChanged()
        // Scroll to the selected lesson, or to the start if none is selected
        lessonRecyclerView.smoothScrollToPosition(adapter.list.filterIsInstance<Lesson>().indexOfFirst {
            it.isSelected
        }.let {
            // indexOfFirst gives -1 when nothing is selected, so that case maps to position 0.
            if (it < 0) 0 else it
        })
    }

    class LessonClickListener(private val list: LessonList) : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // The position indexes lessons directly, which matches the rows because adapter.list
            // is filled from this same list in the same order.
            EventBus.getDefault().post(LessonHolder(list.lessons[position]))
        }
    }
}
