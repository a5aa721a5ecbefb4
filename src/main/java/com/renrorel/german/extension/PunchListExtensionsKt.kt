/*
 * Extension functions that edit a MoreAdapter's item list in place for punch screens. Each one
 * finds existing rows with a linear scan of list, by type or by id, and then replaces, inserts,
 * removes or appends rows. A SpaceActivity row and a PunchCalendarResponse row act as anchors: the
 * first SpaceActivity found is the one replaced or refreshed, and on page 1 every row after the
 * calendar row is dropped before new rows go in. The paged loaders rebuild on page 1 and only
 * append on later pages.
 */
package com.renrorel.german.extension

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.api.response.SubjectNoteResponse
import com.renrorel.german.model.Empty
import com.renrorel.german.model.EmptyText
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Subject
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.widget.TopicDetailRecyclerView
import com.renrorel.german.widget.card.SubjectRank
import com.renrorel.german.widget.diff.NeverEqualDiffCallback
import com.werb.library.MoreAdapter
import com.renrorel.german.extension.string as getResString

fun MoreAdapter.addPunch(spaceActivity: SpaceActivity) {

    // Only the first SpaceActivity counts; any further ones are left untouched.
    val currentSpaceActivity = list.asSequence().filter { it is SpaceActivity }.firstOrNull() as? SpaceActivity

    currentSpaceActivity?.let {
        // 已经加载过部落打卡区域，则替换对应活动区域的数据
        replaceData(getDataIndex(it), spaceActivity)
    } ?: run {

        // 没有加载过部落打卡区域，增加一个打卡区域
        addSpaceActivity(this, spaceActivity)

    }

}

fun MoreAdapter.refreshPunch() {

    val currentSpaceActivity = list.asSequence().filter { it is SpaceActivity }.firstOrNull() as? SpaceActivity

    // The item itself is passed as the payload, so binders that read payloads can update without a
    // full rebind; nothing happens when no SpaceActivity is in the list.
    currentSpaceActivity?.let {

        notifyItemChanged(list.indexOf(it), it)

    }

}

fun MoreAdapter.removePunch(topic: Topic? = null) {

    if (topic != null) {

        // 通过帖子的活动id删除对应的活动区域

        val currentSpaceActivity = list.asSequence().filter { it is SpaceActivity }.filter { (it as SpaceActivity).id == topic.activity_id }.firstOrNull() as? SpaceActivity

        // Only the first activity row whose id equals the topic's activity_id is removed; no match
        // leaves the list unchanged.
        currentSpaceActivity?.let {
            removeData(it)
        }

    } else {

        // 删除活动区域

        val currentSpaceActivity = list.asSequence().filter { it is SpaceActivity }.firstOrNull() as? SpaceActivity

        // Without a topic, the first SpaceActivity is removed whatever its id.
        currentSpaceActivity?.let {
            removeData(it)
        }

    }

}

fun MoreAdapter.removeTopicPunch(topic: Topic) {

    // Matching by id rather than by reference means a different Topic instance with the same id
    // still finds its row.
    val currentTopic = list.asSequence().filter { it is Topic }.filter { (it as Topic).id == topic.id }.firstOrNull() as? Topic

    currentTopic?.let {

        removeData(it)

        // 无更多帖子时
        if (itemCount == 0) {
            // When the removed topic was the last row, an Empty placeholder with the empty-topic
            // icon and text fills the list so the screen is not blank.
            loadData(Empty(R.drawable.icon_empty_topic,
                    MyApp.instance.getResString(R.string.empty_topic)))

        }
    }

}

fun MoreAdapter.updateSubjectDetail(subject: Subject, position: Int) {

    val newItems = mutableListOf<Any>()

    // The parser input combines the subject's HTML text, its attachment details and its images,
    // which fall back to an empty list when subjectAttachments is null; subject is set on it
    // before parsing.
    val htmlContentData = TopicHtmlParser.HtmlContentData(subject.subjectText, subject.attachmentsDetailList, subject.subjectAttachments?.allImages ?: ArrayList())
    htmlContentData.subject = subject
    val topicDetailHtmlItemList = TopicHtmlParser.parseTopicDetail(htmlContentData)

    newItems.addAll(TopicDetailRecyclerView.buildItems(topicDetailHtmlItemList, subject))
    // Rows after the subject's own row are kept: for example, position 0 with itemCount 5 gives
    // index 1, so list items 1 to 4 follow the freshly built detail rows.
    val subjectDetailIndex = position + 1

    // 增加剩余的内容
    if (subjectDetailIndex < itemCount) {
        newItems.addAll(list.subList(subjectDetailIndex, itemCount))
    }

    // When parsing yields nothing and no rows follow, refresh is skipped and the list stays as it
    // was.
    if (newItems.size > 0) refresh(1, newItems, NeverEqualDiffCallback::class.java)


}

fun MoreAdapter.addSubjectNote(page: Int, notes: List<Topic>, rank: SubjectRank?) {
    // An empty page changes nothing, not even the rank row.
    if (notes.isEmpty()) return
    if (page == 1) {
        // On page 1 the rank (when given) goes before the notes; without a rank only the notes are
        // added.
        if (rank != null){
            // Look for a rank row already in the list so that it is not shown twice.
            val currentRank  = list.filterIsInstance<SubjectRank>().firstOrNull()
            if (currentRank != null){

                //移除rank
                removeData(getDataIndex(currentRank))
                //重新加载rank
                val newData = mutableListOf<Any>(rank)
                newData.addAll(notes)
                // Rank and notes go in one loadData call so the rank sits directly in front of the
                // notes; notifyDataSetChanged then redraws the whole list.
                loadData(newData)
                notifyDataSetChanged()

            }else{
                loadData(rank)
                loadData(notes)
            }

        } else {
            loadData(notes)
        }

    } else {
        // Later pages only append notes; the rank is ignored.
        loadData(notes)
    }
}

fun MoreAdapter.addCalendarSubjectNote(page: Int, response: SubjectNoteResponse, meRank: SubjectRank?, checkInRank: SubjectRank?, showCheckInRank: Boolean) {
    val me = response.me
    val check_ins = response.check_ins
    if (page == 1) {

        // The calendar row is the anchor for this page's content.
        val currentPunchCalendarResponse = list.filterIsInstance<PunchCalendarResponse>().firstOrNull()
        currentPunchCalendarResponse?.let { punch ->

            // The previous day's rows after the calendar go, so only this page's notes show.
            removeDataFromIndex(getDataIndex(punch) + 1)

        }

        // With neither own notes nor check-ins, the list shows the optional check-in rank and a
        // no-data text, then returns before the final notifyDataSetChanged.
        if (me.isEmpty() && check_ins.isEmpty()) {
            if (showCheckInRank && checkInRank != null){
                loadData(checkInRank)
            }
            loadData(EmptyText(
                    MyApp.instance.getResString(R.string.punch_calendar_no_data)))
            return
        }

        // Own notes come first, and each group is headed by its rank row when one is given.
        if (me.isNotEmpty()) {
            if (meRank != null) {
                loadData(meRank)
            }
            loadData(me)
        }

        if (check_ins.isNotEmpty()) {
            // When check-ins exist, their rank row shows even if showCheckInRank is false; that
            // flag only matters when check_ins is empty.
            if (checkInRank != null) {
                loadData(checkInRank)
            }
            loadData(check_ins)
        } else {
            if (showCheckInRank && checkInRank != null){
                loadData(checkInRank)
            }
        }

    } else {

        // Later pages append only check_ins; response.me is ignored after page 1.
        if (check_ins.isNotEmpty()) {
            loadData(check_ins)
        }


    }
    // One full refresh covers all the rows removed and added above.
    notifyDataSetChanged()
}

/** Puts a punch area at the top of the list. */
private fun addSpaceActivity(adapter: MoreAdapter, spaceActivity: SpaceActivity) = adapter.loadData(0, spaceActivity)
