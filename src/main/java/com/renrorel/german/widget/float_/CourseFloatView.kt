/*
 * A floating mini-player that controls a UVWPlayerView for a course lesson, shows the lesson cover
 * with a circular progress ring and a play/pause icon, and reports watch progress. Callers set
 * identifier, courseId, lessonId and the course and lesson details, then call setPlayerView, which
 * hooks the progress and completion listeners and reads the current play state. Progress updates
 * playedSeconds, which saveRecord sends through CourseViewModel when the view is detached, when
 * the cover is tapped or when the last lesson ends. On completion advanceLesson moves lessonId to
 * the next lesson, and refreshLesson fetches that lesson's detail and, if canPlay allows, its play
 * auth before playback restarts. Each request's disposable goes into disposableList.
 */
package com.renrorel.german.widget.float_

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.AppNavigator
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.course.UVWPlayerView
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.LessonDetailResponse
import com.renrorel.german.ui.course.model.LessonVideoResponse
import com.renrorel.german.ui.course.viewModel.CourseViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.audio.CircleProgressView
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.glideman.CircleTransformation
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.Subscribe

class CourseFloatView(context: Context) : BaseFloatView(context) {
    private var courseDetail: CourseDetailResponse? = null
    private var lessonDetail: LessonDetailResponse? = null
    /**
     * Source of the getLessonDetail, getCoursePlay and recordProgress requests.
     */
    private val lessonRepository = CourseViewModel()
    var identifier = ""
    /**
     * The current lesson; advanceLesson replaces it with the next lesson's id, and saveRecord and
     * the cover tap use whatever value it holds at that moment.
     */
    var lessonId = ""
    var courseId = ""
    /**
     * Must be set through setPlayerView before any toggle, save or detach, since reading an unset
     * lateinit property throws UninitializedPropertyAccessException.
     */
    private lateinit var playerView: UVWPlayerView
    /**
     * Decides both the icon choice and whether saveRecord pauses first; togglePlay flips it, while
     * setPlaying and setPlayerView overwrite it.
     */
    private var playing = true
    /**
     * Whole seconds reached in the current lesson, truncated from the progress value; reset to 0
     * when the last lesson finishes.
     */
    private var playedSeconds: Int = 0

    var mCourseDetail: CourseDetailResponse?
        get() = courseDetail
        set(value) {
            courseDetail = value
        }

    var mLessonDetail: LessonDetailResponse?
        get() = lessonDetail
        set(value) {
            lessonDetail = value
        }

    init {
        findViewById<FrameLayout>(ViewIds.floatActionLayout).setOnClickListener {
            togglePlay()
        }
        findViewById<FrameLayout>(ViewIds.floatCloseLayout).setOnClickListener {
            FloatWindowManager.getInstance().dismissWindow()
        }
        // Tapping the cover saves progress first. Only after the save request ends, successfully
        // or not, does it close the window and open the lesson detail on the top activity, and
        // only when that activity is an AppBaseActivity.
        findViewById<AppCompatImageView>(ViewIds.float_user_thumb).setOnClickListener {
            MyApp.instance.topActivity.get()?.let {
                if (it is AppBaseActivity) {
                    saveRecord {
                        FloatWindowManager.getInstance().dismissWindow()
                        AppNavigator.openLessonDetail(it, identifier = identifier, courseId = courseId, lessonId = lessonId)
                    }
                }

            }
        }
    }

    fun setPlaying(play: Boolean) {
        this.playing = play
    }

    /**
     * Leaving the window saves the progress; saveRecord pauses a playing view before sending the
     * request.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        saveRecord()
        playerView.pausePlayback()
        playerView.resumePlayback()
    }

    fun setPlayerView(p: UVWPlayerView) {
        playerView = p
        playerView.videoOperatorView.run {
            setOnCompleteListener {
                advanceLesson()
            }
            setOnProgressChange { progress ->
                "p:${progress.toFloat()}d:${mDuration.toFloat()}p:${(progress.toFloat()) / mDuration}".logErrorDefaultTag()
                // Fraction played, drawn on the ring: progress 30000 with mDuration 120000 gives
                // 0.25, and the same progress sets playedSeconds to 30.
                val p = ((progress.toFloat()) / mDuration)
                this@CourseFloatView.findViewById<CircleProgressView>(ViewIds.float_progress).setProgress(p)
                playedSeconds = (progress.toFloat() / 1000).toInt()
            }
            // Syncs the local flag with the player so that the first toggle goes the right way.
            playing = isStarted()
        }

        updateViews()
    }

    private fun updateViews() {
        // Uses the lesson cover URL, or the ImageUrlUtils string when there is no lesson detail or
        // cover, cropped to a circle.
        GlideLoader.load(findViewById<AppCompatImageView>(ViewIds.float_user_thumb)).load(lessonDetail?.lessonCoverUrl
                ?: "${ImageUrlUtils.ossResizeSuffixForView(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))}")
                .transform(CircleTransformation())
                .placeholder(R.drawable.svg_select_user_head_img_default_img)
                .into(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))
        if (playing) {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
        } else {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
        }
    }

    /**
     * Shows the icon for the state being entered, then flips playing, so the icon always shows the
     * action available next.
     */
    private fun togglePlay() {
        if (playing) {
            playerView.pausePlayback()
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
        } else {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
            playerView.startPlayback()
        }

        playing = !playing
    }

    // Called when playback completes: loads the next lesson, or saves the record after the last one
    private fun advanceLesson() {
        // indexOfFirst gives -1 when lessonId is not in the list, and that case falls back to
        // position 0. With five lessons, position 2 loads the lesson at index 3; position 4 is the
        // last, so playedSeconds is reset and the record is saved.
        val indexOf = courseDetail?.lessons?.indexOfFirst { it.lessonId == lessonId } ?: 0
        val lessPosition = if (indexOf >= 0) indexOf else 0

        if (lessPosition < courseDetail!!.lessons!!.size - 1) {
            "不是最后一个，去刷新 lessonId:$lessonId".logErrorDefaultTag()
            lessonId = courseDetail!!.lessons!![lessPosition + 1].lessonId
            refreshLesson()
        } else if (lessPosition >= courseDetail!!.lessons!!.size - 1) {
            playedSeconds = 0
            saveRecord()
            return
        } else if (!courseDetail!!.isBuy && courseDetail!!.lessons!![lessPosition + 1].auditionStatus != 1) {
            playedSeconds = 0
            saveRecord()
            return
        }
    }

    private fun saveRecord(function: () -> Unit = {}) {
        // A playing view is paused before the record is sent; a paused one stays paused.
        if (playing) togglePlay()
        // doFinally runs the callback after either success or error, so the cover tap still
        // navigates when the save request errors.
        val dis = lessonRepository.recordProgress(identifier, lessonId, playedSeconds)
                .doFinally(function)
                .subscribe(VoidResultHandler, SaveErrorHandler)
        disposableList.add(dis)
    }

    private fun refreshLesson() {
        "refresh lessonId:$lessonId canPlay():${canPlay()}".logErrorDefaultTag()
        val dis = lessonRepository.getLessonDetail(identifier, lessonId)
                .subscribe(Consumer<LessonDetailResponse> { mLessonDetail = it;updateViews();if (canPlay()) getVideoAuth() else togglePlay() }, RefreshErrorHandler)
        disposableList.add(dis)
    }

    private fun getVideoAuth() {
        // A missing videoId is sent as an empty string; the returned playAuth is paired with the
        // lesson's videoId before playback starts.
        val dis = lessonRepository.getCoursePlay(identifier, courseId = courseId, videoId = lessonDetail!!.videoId.orEmpty(), lessonId = lessonId)
                .subscribe(Consumer<LessonVideoResponse> { playerView.run { videoAuth = UVWPlayerView.Companion.VideoUrlData(mLessonDetail?.videoId
                        ?: "", it.playAuth);startPlayback() } }, LoadErrorHandler)
        disposableList.add(dis)
    }

    private fun canPlay(): Boolean {
        // Elvis binds tighter than ||, so this reads as (isBuy or false) or auditionStatus == 1: a
        // bought course plays every lesson, and an unbought one plays only lessons with
        // auditionStatus 1.
        return courseDetail?.isBuy ?: false || lessonDetail?.auditionStatus == 1
    }

    @Subscribe
    fun emmm(value: Int) {

    }

    /**
     * Success results of the progress save are ignored.
     */
    private object VoidResultHandler : Consumer<Any?> {
        override fun accept(t: Any?) {
            //do nothing
        }
    }

    private object RefreshErrorHandler : Consumer<Any?> {
        override fun accept(t: Any?) {
            //on error
        }
    }

    private object SaveErrorHandler : Consumer<Any?> {
        override fun accept(t: Any?) {
            //error
        }
    }

    private object LoadErrorHandler : Consumer<Any?> {
        override fun accept(t: Any?) {
            //error
        }
    }
}
