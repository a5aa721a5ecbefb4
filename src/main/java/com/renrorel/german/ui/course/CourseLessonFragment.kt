/*
 * Shows one lesson and lets the user move through the course's lessons. The loads chain in a fixed
 * order: onViewCreated fetches the course, loadLesson then fetches the lesson, showLesson rebuilds
 * the list and requests the play auth, and loadComments appends comment pages. lessonId, pageTag
 * and playedMillis hold per-lesson state, and switchLesson saves the old lesson's time before
 * resetting them. EventBus events from the lessons row and the comment dialogs either switch the
 * lesson or restart the comments.
 */
package com.renrorel.german.ui.course

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.AppNavigator
import com.renrorel.german.R
import com.renrorel.german.common.event.Register
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.base.AppBaseFragment
import com.renrorel.german.ui.course.model.AddCommendSuccessEvent
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.course.model.LessonCommentRequest
import com.renrorel.german.ui.course.model.LessonDetailResponse
import com.renrorel.german.ui.course.model.LessonHolder
import com.renrorel.german.ui.course.viewModel.LessonViewModel
import com.renrorel.german.widget.dialog.QuickCommentDialog
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener
import org.greenrobot.eventbus.Subscribe

/**
 * 课程课时: one lesson of a course. Its video plays on top (for a bought course, or a lesson open for
 * trial); below are the lesson and course titles, the course's lessons to switch between, and the
 * lesson's comments, which members can add to. The time watched is saved when the lesson is left.
 */
class CourseLessonFragment : AppBaseFragment() {

    /**
     * onCreateView copies the starting lessonId out of args. args itself never changes, so
     * courseId and identifier stay fixed across lesson switches.
     */
    private val args by navArgs<CourseLessonFragmentArgs>()

    private val lessonViewModel by lazy { ViewModelProvider(this).get(LessonViewModel::class.java) }

    private val adapter = MoreAdapter()

    private var courseDetail: CourseDetailResponse? = null

    private var lessonDetail: LessonDetailResponse? = null

    /** The lesson shown; switching lessons changes it. */
    private var lessonId = ""

    /**
     * The last player position reported, in ms. saveProgress sends it as whole seconds, and only
     * when it is above zero.
     */
    private var playedMillis = 0L

    override fun getRegisterType(): Register =
        Register.SS

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This runs on every view creation, so a recreated view goes back to the argument's
        // lesson.
        lessonId = args.lessonId
        return inflater.inflate(R.layout.fragment_course_lesson, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header and comment rows get click listeners. The lessons row and the comment rows
        // also receive the space identifier as extra data.
        adapter.register(LessonHeaderViewHolder::class.java, headerClickListener)
        adapter.register(LessonListViewHolder::class.java, null, mapOf("identifier" to args.identifier))
        adapter.register(DiscussCountViewHolder::class.java)
        adapter.register(LessonCommentViewHolder::class.java, commentClickListener, mapOf("identifier" to args.identifier))
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        adapter.attachTo(recyclerView)
        // pageTag (the id of the last comment loaded) is the cursor of the next page of comments.
        recyclerView.addOnScrollListener(loadMoreListener)

        // Progress reports keep playedMillis current, and the end of a video tries the next
        // lesson.
        playerView().videoOperatorView.run {
            setOnProgressChange { playedMillis = it }
            setOnCompleteListener { playNextLesson() }
        }

        requireView().findViewById<AppCompatTextView>(R.id.commentClick).setOnClickListener {
            val dialog = QuickCommentDialog.create()
            dialog.coterieId = args.identifier
            dialog.replyToId = lessonId
            dialog.show(childFragmentManager, "dialog")
        }

        // load errors are ignored
        lessonViewModel.loadCourseDetail(args.courseId)
            .subscribe({ course ->
                course.identifier = args.identifier
                // courseDetail must be set before loadLesson, because showLesson draws nothing
                // without it.
                courseDetail = course
                loadLesson()
            }, { }).bindToFragmentLifecycle(this)
    }

    private fun playerView() = requireView().findViewById<UVWPlayerView>(R.id.playerView)

    private fun loadLesson() {
        // On success the lesson is drawn and its first comments page follows. A failure leaves the
        // screen as it was.
        lessonViewModel.loadLessonDetail(args.identifier, lessonId)
            .subscribe({ lesson ->
                lessonDetail = lesson
                showLesson(lesson)
                loadComments()
            }, { }).bindToFragmentLifecycle(this)
    }

    private fun showLesson(lesson: LessonDetailResponse) {
        val course = courseDetail ?: return
        val lessons = course.lessons ?: mutableListOf()
        // A lessonId missing from the list makes indexOfFirst return -1, which is raised to 0.
        course.currentLessonIndex = lessons.indexOfFirst { it.lessonId == lessonId }.coerceAtLeast(0)

        // The list is rebuilt from scratch: the header and lessons row only when there are
        // lessons, then the comment count. Comment pages are appended after that.
        adapter.removeAllData()
        if (lessons.isNotEmpty()) {
            adapter.loadData(course)
            adapter.loadData(LessonList(lessons, lessonId))
        }
        adapter.loadData(lesson.commentNum)

        playerView().videoOperatorView.run {
            resetView()
            lessons.getOrNull(course.currentLessonIndex)?.let { setTitle(it.lessonTitle) }
            lesson.lessonCoverUrl?.let { setCoverUrl(it) }
        }
        // A lesson plays in a bought course, or when it is open for trial.
        if (course.isBuy || lesson.auditionStatus == 1) {
            // When playing is allowed, the buy tip is hidden; without a video id nothing plays.
            playerView().videoOperatorView.hideTips()
            val videoId = lesson.videoId ?: return
            lessonViewModel.getCoursePlay(args.identifier, args.courseId, videoId, lessonId)
                .subscribe({ video ->
                    playerView().videoAuth = UVWPlayerView.Companion.VideoUrlData(videoId, video.playAuth)
                    playerView().startPlayback()
                }, { }).bindToFragmentLifecycle(this)
        } else {
            playerView().videoOperatorView.showTips(string(R.string.lesson_buy_to_watch))
        }
    }

    private fun loadComments() {
        // After a reset pageTag is empty, and it is then sent as null to ask for the first page.
        lessonViewModel.getLessonComments(lessonId, pageTag.ifEmpty { null })
            .subscribe({ result ->
                adapter.loadData(result.data)
                // An empty page keeps the old cursor. isLoadingPage is released only on success.
                result.data.lastOrNull()?.commentId?.let { pageTag = it }
                pullEnabled = result.meta.more
                isLoadingPage = false
            }, { }).bindToFragmentLifecycle(this)
    }

    /** At the end of a lesson the next one starts, as long as it can be played. */
    private fun playNextLesson() {
        val course = courseDetail ?: return
        val lessons = course.lessons ?: return
        // A current lesson missing from the list gives -1 + 1 = 0, so the first lesson is tried.
        // When there is no next lesson, the method stops here.
        val next = lessons.getOrNull(lessons.indexOfFirst { it.lessonId == lessonId } + 1) ?: return
        // A next lesson that is neither in a bought course nor open for trial leaves playback
        // stopped at the end.
        if (course.isBuy || next.auditionStatus == 1) {
            switchLesson(next.lessonId)
        }
    }

    private fun switchLesson(id: String) {
        // Picking the current lesson again does nothing: no save, no pause, no reload.
        if (id == lessonId) return
        // The time is saved before lessonId changes, so it goes to the lesson that was watched.
        saveProgress()
        playerView().pausePlayback()
        lessonId = id
        pageTag = ""
        playedMillis = 0L
        loadLesson()
    }

    private fun saveProgress() {
        if (playedMillis > 0) {
            // Integer division drops the remainder: 61 999 ms is recorded as 61 seconds.
            lessonViewModel.recordProgress(args.identifier, lessonId, (playedMillis / 1000).toInt())
        }
    }

    private val headerClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            when (view.id) {
                R.id.detailText, R.id.detailArrow ->
                    AppNavigator.openCourseDetail(requireActivity() as AppBaseActivity, args.identifier, args.courseId)
            }
        }
    }

    private val commentClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            // Clicks on views whose tag holds no LessonComment are ignored. isBuy is passed as
            // false while the course has not loaded.
            val comment = view.tag as? LessonComment ?: return
            AppNavigator.openLessonComment(requireActivity() as AppBaseActivity, args.identifier,
                comment.commentId, lessonId, courseDetail?.isBuy == true)
        }
    }

    override fun onPageRequest(page: Int) {
        isLoadingPage = true
        loadComments()
    }

    override fun onPause() {
        super.onPause()
        saveProgress()
        playerView().pausePlayback()
    }

    /** A lesson picked in the lessons row. */
    @Subscribe
    fun selectLesson(event: LessonHolder) {
        switchLesson(event.lesson.lessonId)
    }

    /** A comment was added to the lesson: the comments load again from the first page. */
    @Subscribe
    fun addComment(event: AddCommendSuccessEvent) {
        reloadComments()
    }

    /** A reply was posted: the comments load again from the first page. */
    @Subscribe
    fun addReply(event: LessonCommentRequest) {
        reloadComments()
    }

    private fun reloadComments() {
        // Only the comment rows are removed. The header, lessons row and count stay in place while
        // the first page reloads.
        adapter.list.filterIsInstance<LessonComment>().forEach { adapter.removeData(it) }
        pageTag = ""
        loadComments()
    }
}
